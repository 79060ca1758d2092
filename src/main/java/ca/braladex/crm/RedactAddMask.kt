/*
 * Function that passes four float edges, in left, top, right, bottom order, unchanged to
 * viewModel.addMask.
 */
package ca.braladex.crm

internal class RedactAddMask(private val viewModel: AppViewModel) : (Float, Float, Float, Float) -> Unit {
    override fun invoke(left: Float, top: Float, right: Float, bottom: Float) = viewModel.addMask(left, top, right, bottom)
}
