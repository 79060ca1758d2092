package ca.braladex.crm

/**
 * Forwards to closeOfferCard with no arguments.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x28x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeOfferCard()
}
