package ca.braladex.crm

/**
 * Forwards to sendDealComment, which takes no text, so the value stored by setDealComment is what
 * gets sent.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x22x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.sendDealComment()
}
