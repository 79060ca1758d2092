/*
 * Shows the approval queue: a summary trail built from the approvals data, an optional error line,
 * then a loading skeleton, an empty state or a lazy list of offer cards inside SectionScaffold.
 * Each card is paired with the first queued action whose offerId matches the offer. While such an
 * action exists, the card shows its fact in place of the buttons. Otherwise the Approve and Send
 * back buttons call onApprove and onReject with that offer.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.money
import ca.braladex.crm.data.ApprovalsDto
import ca.braladex.crm.data.OfferDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/** Approvals — the review queue: review an offer, then approve or send it back. */
@Composable
fun ApprovalsScreen(
    approvals: ApprovalsDto?,
    loading: Boolean,
    error: String?,
    queued: List<QueuedAction>,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onApprove: (OfferDto) -> Unit,
    onReject: (OfferDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    val offers = approvals?.offers.orEmpty()
    // The trail is blank when there is no data or nothing is waiting or decided. For example, 3
    // offers and 2 reviewed give "3 waiting · 2 decided today", and 0 offers with 1 reviewed give
    // "1 decided today".
    val sync = when {
        approvals == null -> ""
        offers.isEmpty() && approvals.reviewedToday == 0 -> ""
        else -> buildList {
            if (offers.isNotEmpty()) add("${offers.size} waiting")
            if (approvals.reviewedToday > 0) add("${approvals.reviewedToday} decided today")
        }.joinToString(" · ")
    }

    SectionScaffold(
        title = "Approvals", trail = sync,
        tabs = tabs, current = current, onNavigate = onNavigate, onMore = onMore,
        modifier = modifier,
    ) {
        // The error sits above the list, so offers already loaded stay visible beneath it.
        if (error != null) {
            Text(
                error, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 8.dp),
            )
        }

        // The skeleton appears only while loading with no offers, so a reload never hides offers
        // that are already shown.
        if (offers.isEmpty()) {
            ListEdge()
            if (loading) RowSkeleton(listOf(0.6f, 0.9f, 0.4f))
            else EmptyState("Nothing waiting", "Offers appear here the moment a buyer finishes one.")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
                // Keying by id keeps each item's state with its offer as the list changes, so
                // every offer id in the list must be distinct.
                items(offers, key = { it.id }) { offer ->
                    ApprovalCard(offer, queued.firstOrNull { it.offerId == offer.id }, onApprove, onReject)
                }
            }
        }
    }
}

@Composable
private fun ApprovalCard(
    offer: OfferDto,
    pending: QueuedAction?,
    onApprove: (OfferDto) -> Unit,
    onReject: (OfferDto) -> Unit,
) {
    // Only the kinds "document" and "photo" are counted, and any other kind falls in neither
    // count.
    val docs = offer.documents.count { it.kind == "document" }
    val photos = offer.documents.count { it.kind == "photo" }

    QueueCard {
        CardHead(
            stamp = offer.vehicle,
            title = offer.vehicle,
            sub = listOfNotNull(offer.reference, offer.dealerName?.takeIf { it.isNotBlank() }, offer.deliveryEstimate?.takeIf { it.isNotBlank() }).joinToString(" · "),
            metric = offer.purchasePrice?.let { money(it, offer.purchaseCurrency) },
            pill = if (offer.attempt > 1) {
                {
                    Text(
                        "ATTEMPT ${offer.attempt} · AFTER ${offer.previousAttempt?.reason?.uppercase() ?: "RETURN"}",
                        color = AdTheme.colors.warning, style = AdTheme.type.micro,
                    )
                }
            } else null,
        )

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With no papers the text turns to the warning colour. Otherwise progress is appended
            // only when present, for example "1 document · 3 photos · 4 of 6 filled".
            val paperText = if (docs == 0 && photos == 0) "No papers attached"
                else buildString {
                    append("$docs ${if (docs == 1) "document" else "documents"} · $photos ${if (photos == 1) "photo" else "photos"}")
                    offer.progress?.let { append(" · ${it.filled} of ${it.total} filled") }
                }
            Text(
                paperText,
                color = if (docs == 0 && photos == 0) AdTheme.colors.warning else AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            offer.previousAttempt?.reason?.let {
                Text("Previous attempt: $it", color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // A queued decision replaces both buttons. Until it is sent, its fact carries "waiting to
        // send".
        if (pending != null) {
            FactLine(if (pending.sent) pending.fact else "${pending.fact} · waiting to send")
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AdButton("Send back", onClick = { onReject(offer) }, level = ButtonLevel.SECONDARY,
                    modifier = Modifier.weight(1f))
                AdButton("Approve", onClick = { onApprove(offer) }, level = ButtonLevel.PRIMARY,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}
