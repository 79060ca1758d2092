/*
 * Wraps viewModel.startDealStep as a no-argument function, so callers needing () -> Unit can hold
 * it.
 */
package ca.braladex.crm

internal class DealCardStep(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.startDealStep()
}
