/*
 * Wraps viewModel.closePerson as a no-argument function, so callers needing () -> Unit can hold
 * it.
 */
package ca.braladex.crm

internal class PersonCardBack(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePerson()
}
