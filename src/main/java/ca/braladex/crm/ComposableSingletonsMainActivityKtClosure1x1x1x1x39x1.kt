package ca.braladex.crm

/**
 * Duplicates the x38 closure, calling closeNewPerson from another place.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x39x1(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeNewPerson()
}
