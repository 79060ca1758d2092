package ca.braladex.crm

/**
 * Holds only the view model and forwards the tap to closeDealCard, adding no state of its own.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x16x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeDealCard()
}
