package ca.braladex.crm

/**
 * Forwards to createPerson; the new person's fields come from earlier setNewPerson calls.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x37x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.createPerson()
}
