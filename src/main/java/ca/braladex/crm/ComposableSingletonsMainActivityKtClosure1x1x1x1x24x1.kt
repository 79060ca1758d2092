package ca.braladex.crm

/**
 * Forwards to closeDealPhoto, the counterpart of the photo opener.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x24x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeDealPhoto()
}
