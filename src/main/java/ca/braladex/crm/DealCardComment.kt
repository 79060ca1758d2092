/*
 * Function that passes the comment string it receives unchanged to viewModel.setDealComment.
 */
package ca.braladex.crm

internal class DealCardComment(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(comment: String) = viewModel.setDealComment(comment)
}
