package ca.braladex.crm

/**
 * Forwards to startDealDelivery with no arguments; the view model decides which deal is meant.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x18x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.startDealDelivery()
}
