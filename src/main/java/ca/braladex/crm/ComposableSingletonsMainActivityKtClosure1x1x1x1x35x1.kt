package ca.braladex.crm

/**
 * Passes the role string to setNewPersonRole as given.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x35x1(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(role: String) = viewModel.setNewPersonRole(role)
}
