/*
 * Function that passes the key string it receives unchanged to viewModel.togglePermission.
 */
package ca.braladex.crm

internal class PersonCardToggle(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(key: String) = viewModel.togglePermission(key)
}
