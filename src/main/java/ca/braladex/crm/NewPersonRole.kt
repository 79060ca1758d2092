/*
 * Function that passes the role string it receives unchanged to viewModel.setNewPersonRole.
 */
package ca.braladex.crm

internal class NewPersonRole(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(role: String) = viewModel.setNewPersonRole(role)
}
