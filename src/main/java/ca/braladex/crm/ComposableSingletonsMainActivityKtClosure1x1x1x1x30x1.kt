package ca.braladex.crm

/**
 * Forwards to refreshOfferCard with no arguments.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x30x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshOfferCard()
}
