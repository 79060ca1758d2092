package ca.braladex.crm

/**
 * Forwards to closeNewPerson; the x39 closure makes the same call.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x38x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeNewPerson()
}
