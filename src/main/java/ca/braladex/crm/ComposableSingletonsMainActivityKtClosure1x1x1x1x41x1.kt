package ca.braladex.crm

/**
 * Forwards to closePerson with no arguments.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x41x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePerson()
}
