/*
 * Function that forwards a nullable name and an enabled flag, in that order, to
 * viewModel.setDepartment.
 */
package ca.braladex.crm

internal class PersonCardDepartment(private val viewModel: AppViewModel) : (String?, Boolean) -> Unit {
    override fun invoke(name: String?, enabled: Boolean) = viewModel.setDepartment(name, enabled)
}
