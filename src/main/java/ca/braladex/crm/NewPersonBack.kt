package ca.braladex.crm

/**
 * Duplicates [NewPersonDone], calling closeNewPerson from another place.
 */
internal class NewPersonBack(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Going back does not create the person; NewPersonCreate does that.
     */
    override fun invoke() = viewModel.closeNewPerson()
}
