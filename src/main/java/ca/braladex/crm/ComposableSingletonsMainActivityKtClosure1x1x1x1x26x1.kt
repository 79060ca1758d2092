package ca.braladex.crm

/**
 * Passes the reason text through to dismissFailure unchanged.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x26x1(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(reason: String) = viewModel.dismissFailure(reason)
}
