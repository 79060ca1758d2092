package ca.braladex.crm

/**
 * Forwards to undoMask, the counterpart of addMask in [RedactAddMask].
 */
internal class RedactUndoMask(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * No index is taken, so which mask is undone is up to undoMask.
     */
    override fun invoke() = viewModel.undoMask()
}
