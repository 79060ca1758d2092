/*
 * Function that passes the capability string it receives unchanged to
 * viewModel.toggleNewPersonCapability.
 */
package ca.braladex.crm

internal class NewPersonCapability(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(capability: String) = viewModel.toggleNewPersonCapability(capability)
}
