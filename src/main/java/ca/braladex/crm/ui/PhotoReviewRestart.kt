package ca.braladex.crm.ui

import androidx.compose.runtime.Composable

// Recomposes PhotoReview with the arguments it was last composed with.
class PhotoReviewRestart(
    val index: Int,
    val count: Int,
    val onSelect: (Int) -> Unit,
    val onClose: () -> Unit,
    val title: String,
    val subtitle: String,
    val changed: Int,
    val defaults: Int,
) : @Composable () -> Unit {
    /**
     * changed and defaults are not passed on, so PhotoReview always gets all six arguments
     * explicitly.
     */
    @Composable
    override fun invoke() {
        // No modifier is carried, so this call uses the default Modifier.
        PhotoReview(index, count, onSelect, onClose, title, subtitle)
    }
}
