package ca.braladex.crm

/**
 * Passes the refused action's id through to dismissFailure unchanged.
 */
internal class DismissFailure(private val viewModel: AppViewModel) : (String) -> Unit {
    /**
     * The same wrapper serves the failure lists of both Today and the deal card.
     */
    override fun invoke(id: String) = viewModel.dismissFailure(id)
}
