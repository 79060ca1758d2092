package ca.braladex.crm

/**
 * Forwards to toggleDealHistory, so each call flips the history section rather than setting it.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x20x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleDealHistory()
}
