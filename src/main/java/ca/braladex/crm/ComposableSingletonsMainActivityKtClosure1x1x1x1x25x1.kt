package ca.braladex.crm

/**
 * Forwards to refreshDealCard with no arguments, so the view model picks which card to reload.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x25x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshDealCard()
}
