package ca.braladex.crm

/**
 * Forwards to discardPermissions, the counterpart of savePermissions.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x44x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardPermissions()
}
