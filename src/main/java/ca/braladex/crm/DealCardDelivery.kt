/*
 * Wraps viewModel.startDealDelivery as a no-argument function, so callers needing () -> Unit can
 * hold it.
 */
package ca.braladex.crm

internal class DealCardDelivery(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.startDealDelivery()
}
