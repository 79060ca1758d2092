package ca.braladex.crm

/**
 * Forwards to clearNotice; the same call is also wired up by [DealCardNoticeShown].
 */
internal class TodayNoticeShown(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Both notice callbacks share clearNotice, so a change to it affects both screens.
     */
    override fun invoke() = viewModel.clearNotice()
}
