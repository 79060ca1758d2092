package ca.braladex.crm

/**
 * Forwards to openDealFailure; the chosen reason arrives later through dismissFailure.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x19x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.openDealFailure()
}
