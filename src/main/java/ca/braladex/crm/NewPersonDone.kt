package ca.braladex.crm

/**
 * Forwards to closeNewPerson; [NewPersonBack] makes the same call.
 */
internal class NewPersonDone(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Done and Back share one call, so a change to one should go to both.
     */
    override fun invoke() = viewModel.closeNewPerson()
}
