/*
 * Shows one line of secondary text in a lazy list item, giving the number of competing offers for
 * an offer's position. The class is itself a composable function over LazyItemScope, so an
 * instance can serve directly as item content, reading the count from the offer it was built with.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.OfferDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

// List item telling how many other offers compete for the same position.
internal class OfferCompetingNote(
    private val card: OfferDto,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // Only an exact count of 1 gets the singular wording; any other value, 0 included, uses
        // the numeric form, so 3 yields "3 other offers are still running…".
        val text = if (card.competingOffers == 1) {
            "One other offer is still running on the same position."
        } else {
            "${card.competingOffers} other offers are still running on the same position."
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            color = AdTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
