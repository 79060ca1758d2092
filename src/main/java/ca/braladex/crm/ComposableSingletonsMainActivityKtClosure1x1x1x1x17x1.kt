package ca.braladex.crm

/**
 * Forwards to startDealStep; no arguments are passed, so any step data must already be in the view
 * model.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x17x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.startDealStep()
}
