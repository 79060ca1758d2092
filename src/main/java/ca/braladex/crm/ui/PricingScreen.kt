/*
 * Shows the queue of offers waiting for a price inside the shared section scaffold: a header
 * count, an offline banner, any error text, then a skeleton, an empty state or the list of offers.
 * Each row sums up one offer: the vehicle, the reference and client, how long it has waited, the
 * purchase line, and how far the documents, price and offer text have got. Tapping a row passes
 * that offer to onOpen, and navigation, the more action and notice dismissal are handed back
 * through callbacks.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.PricingState
import ca.braladex.crm.purchaseLineOf
import ca.braladex.crm.data.EditorOfferDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The operator's own side of the offer pipeline — the price, the documents,
 * the offer text, release.
 */
@Composable
fun PricingScreen(
    queue: PricingState,
    online: Boolean,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onOpen: (EditorOfferDto) -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Navigation, the notice and its dismissal go straight through to the scaffold, so this screen
    // holds no state of its own.
    SectionScaffold(
        title = "Offer editor",
        tabs = tabs,
        current = current,
        onNavigate = onNavigate,
        onMore = onMore,
        modifier = modifier,
        trail = when (queue.offers.size) {
            // With no offers the trail is empty rather than saying zero; one offer gives the
            // singular text, and three give "3 waiting for a price".
            0 -> ""
            1 -> "1 waiting for a price"
            else -> "${queue.offers.size} waiting for a price"
        },
        notice = notice,
        onNoticeShown = onNoticeShown,
    ) {
        ListEdge()

        // The banner sits above whatever list state follows, so offers that are already loaded
        // stay visible while offline.
        if (!online) {
            OfflineBanner(
                null,
                instead = "No connection. Pricing works off the server — the documents and the release both live there.",
            )
        }

        // The error is shown in addition to the list or the empty state below it, never in place
        // of them.
        queue.error?.let { message ->
            Text(
                message,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 8.dp),
                color = AdTheme.colors.warning,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        when {
            // The skeleton appears only before anything has loaded; a reload with offers already
            // present keeps the list on screen.
            queue.offers.isEmpty() && queue.loading -> {
                RowSkeleton(listOf(0.6f, 0.9f, 0.4f))
            }
            // When loading has finished with no offers, this also covers a failed load, with the
            // error text shown above it.
            queue.offers.isEmpty() -> {
                EmptyState(
                    "Nothing waiting for a price",
                    "Offers land here once supply has approved them. The last word before the client sees anything is yours.",
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
                // Rows are keyed by offer id, so each id must be unique in the queue, because
                // LazyColumn rejects duplicate keys.
                items(queue.offers, key = { it.id }) { offer ->
                    PricingRow(offer, onOpen)
                }
                // Closes the list with the same edge that opens it above.
                item(key = "edge") { ListEdge() }
            }
        }
    }
}

/**
 * The subtitle drops a null reference and a blank client name before joining. The progress line
 * shows only the parts present: 2 shared files out of 4 with a price set gives "2 of 4 documents
 * go out · price set", and with nothing present it reads "Nothing prepared yet".
 */
@Composable
private fun PricingRow(offer: EditorOfferDto, onOpen: (EditorOfferDto) -> Unit) {
    // A blank vehicle gets a placeholder as the primary line, while the brand mark beside it still
    // takes the raw value.
    ListRow(
        title = offer.vehicle.ifBlank { "Vehicle not named" },
        avatar = offer.vehicle,
        subtitle = plain(
            listOfNotNull(
                offer.reference,
                offer.clientName?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
        ),
        trailing = { WaitingChip(offer.waitingDays) },
        below = {
            Text(
                purchaseLineOf(offer).ifBlank { "Purchase not recorded" },
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            val uploaded = offer.files.count { it.shared }
            val parts = listOfNotNull(
                if (offer.files.isEmpty()) null else "$uploaded of ${offer.files.size} documents go out",
                if (offer.finalPrice != null) "price set" else null,
                if (offer.offerText.isNullOrBlank()) null else "text written",
            )
            Text(
                parts.joinToString(" · ").ifBlank { "Nothing prepared yet" },
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        onClick = { onOpen(offer) },
    )
}
