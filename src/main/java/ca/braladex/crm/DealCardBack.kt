/*
 * Wraps viewModel.closeDealCard as a no-argument function, so callers needing () -> Unit can hold
 * it.
 */
package ca.braladex.crm

internal class DealCardBack(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeDealCard()
}
