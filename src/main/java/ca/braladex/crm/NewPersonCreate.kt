/*
 * Wraps viewModel.createPerson as a no-argument function, so callers needing () -> Unit can hold
 * it.
 */
package ca.braladex.crm

internal class NewPersonCreate(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.createPerson()
}
