/*
 * Wraps viewModel.discardPermissions as a no-argument function, so callers needing () -> Unit can
 * hold it.
 */
package ca.braladex.crm

internal class PersonCardDiscard(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardPermissions()
}
