package ca.braladex.crm

/**
 * Same target as the x27 closure, clearNotice, wired to a different spot in the UI.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x31x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearNotice()
}
