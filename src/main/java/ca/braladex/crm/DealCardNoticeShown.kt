package ca.braladex.crm

/**
 * Same target as [TodayNoticeShown], clearNotice, wired to a different spot in the UI.
 */
internal class DealCardNoticeShown(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Both wrappers clear the one shared notice in state.
     */
    override fun invoke() = viewModel.clearNotice()
}
