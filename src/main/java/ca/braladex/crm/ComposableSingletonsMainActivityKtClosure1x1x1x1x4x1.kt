package ca.braladex.crm

/**
 * Forwards to undoMask, the counterpart of addMask in the x3 closure.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x4x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.undoMask()
}
