package ca.braladex.crm

/**
 * Forwards to clearNotice; the same call is also wired up by the x31 closure.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x27x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearNotice()
}
