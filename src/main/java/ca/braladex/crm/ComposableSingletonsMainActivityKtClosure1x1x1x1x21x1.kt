package ca.braladex.crm

/**
 * Passes each edited comment text straight to setDealComment, empty strings included, without
 * trimming.
 */
internal class ComposableSingletonsMainActivityKtClosure1x1x1x1x21x1(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(comment: String) = viewModel.setDealComment(comment)
}
