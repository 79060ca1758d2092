/*
 * Shows the offers that are priced and due to go out, or already sent and awaiting the client's
 * reply, as one card each, with the nonzero counts in the header. ToSendScreen reads a ToSendState
 * and the list of queued actions. For each offer it passes OfferCard the client name being typed,
 * the id currently being prepared and the first queued action matching that offer. OfferCard keeps
 * no state of its own: typed names, preparation progress and recorded actions only come back
 * through these arguments after the callbacks run. The contents function builds the summary line
 * for the files the owner picked.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.braladex.crm.ToSendState
import ca.braladex.crm.data.EditorFileDto
import ca.braladex.crm.data.EditorOfferDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.money
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Offers that are priced and waiting to go out to the client, or already sent and waiting
 * for the client's answer.
 */
@Composable
internal fun ToSendScreen(
    queue: ToSendState,
    online: Boolean,
    queued: List<QueuedAction>,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onName: (String, String) -> Unit,
    onShare: (EditorOfferDto) -> Unit,
    onOpenFile: (EditorFileDto) -> Unit,
    onSent: (EditorOfferDto) -> Unit,
    onAgreed: (EditorOfferDto) -> Unit,
    onDeclined: (EditorOfferDto) -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only nonzero counts are kept. For example, 2 and 0 give "2 to go out", 2 and 3 give "2 to go
    // out · 3 waiting", and 0 and 0 give an empty trail.
    val subtitle = listOfNotNull(
        queue.waitingToGo.takeIf { it > 0 }?.let { "$it to go out" },
        queue.waitingForAnswer.takeIf { it > 0 }?.let { "$it waiting" },
    ).joinToString(" · ")

    SectionScaffold(
        title = "Ready to send",
        trail = subtitle,
        tabs = tabs,
        current = current,
        onNavigate = onNavigate,
        onMore = onMore,
        modifier = modifier,
        notice = notice,
        onNoticeShown = onNoticeShown,
    ) {
        // The banner and error are placed before the empty check, so they still show when there
        // are no offers.
        if (!online) OfflineBanner(null)
        if (queue.error != null) {
            Text(queue.error, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 8.dp))
        }
        // With no offers, a loading state shows a skeleton row instead of the empty message, and
        // the early return keeps the list from being built.
        if (queue.offers.isEmpty()) {
            ListEdge()
            if (queue.loading) RowSkeleton(cells = listOf(0.6f, 0.9f, 0.4f))
            else EmptyState(
                title = "Nothing to send",
                body = "Offers land here once the owner has set the price and picked what the client sees.",
            )
            return@SectionScaffold
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // Cards are keyed by offer id so each keeps its identity as offers enter or leave.
            // Only the first queued action whose offerId matches is handed over.
            items(queue.offers, key = { it.id }) { offer ->
                OfferCard(
                    offer = offer,
                    naming = queue.naming[offer.id].orEmpty(),
                    preparing = queue.preparing,
                    pending = queued.firstOrNull { it.offerId == offer.id },
                    onName = onName,
                    onShare = onShare,
                    onOpenFile = onOpenFile,
                    onSent = onSent,
                    onAgreed = onAgreed,
                    onDeclined = onDeclined,
                )
            }
        }
    }
}

@Composable
private fun OfferCard(
    offer: EditorOfferDto,
    naming: String,
    preparing: String?,
    pending: QueuedAction?,
    onName: (String, String) -> Unit,
    onShare: (EditorOfferDto) -> Unit,
    onOpenFile: (EditorFileDto) -> Unit,
    onSent: (EditorOfferDto) -> Unit,
    onAgreed: (EditorOfferDto) -> Unit,
    onDeclined: (EditorOfferDto) -> Unit,
) {
    // A priced offer still has to go out; anything else has been sent and waits for an answer.
    val waiting = offer.state == "priced"
    // A missing client name is what brings up the name field and gates the Sent button below.
    val unnamed = offer.clientName == null

    QueueCard {
        val vehicle = offer.vehicle
        // Blank parts, such as an empty reference, are dropped before joining, so the line never
        // shows an empty segment between separators.
        val sub = listOf(
            offer.reference,
            offer.clientName ?: "no buyer yet",
            if (waiting) "to go out" else "sent",
        ).filter { it.isNotBlank() }.joinToString(" · ")
        CardHead(
            vehicle,
            vehicle,
            sub,
            metric = money(offer.finalPrice, offer.saleCurrency),
        ) {
            // The raw state string is shown as the card's trailing label.
            Text(offer.state, style = MaterialTheme.typography.labelSmall)
        }

        // Offer text appears only when it has non-whitespace content.
        offer.offerText?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyLarge)
        }

        // With no files there is nothing to attach, and the Share button below is disabled for the
        // same reason.
        if (offer.files.isEmpty()) {
            Text("The owner picked nothing for the client — there is nothing to attach.",
                color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium)
        } else {
            Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                Text("${contents(offer.files)} · picked by the owner",
                    style = MaterialTheme.typography.labelMedium, color = AdTheme.colors.textSecondary,
                    modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 4.dp))
                // Each file row is tappable only while preparing is null, so no file can be opened
                // while any preparation is running.
                offer.files.forEach { file ->
                    val photo = file.kind == "photo"
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(role = Role.Button, enabled = preparing == null) { onOpenFile(file) }
                            .defaultMinSize(minHeight = AdDimens.touchTarget)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Any kind other than "photo" is shown as a dealer document, matching how
                        // contents counts them.
                        AdIcon(if (photo) AdIcon.CAMERA else AdIcon.FILE, tint = AdTheme.colors.textSecondary)
                        Column(Modifier.weight(1f)) {
                            Text(if (photo) "Photo of the vehicle" else "Document from the dealer",
                                style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp))
                            // The name the client gets, falling back to the stored file name.
                            Text(
                                when {
                                    // The preparing field is compared against a file id here and
                                    // against an offer id on the Share button, so one field marks
                                    // either kind of work.
                                    preparing == file.id -> "Opening…"
                                    file.sendAs.isNotBlank() -> file.sendAs
                                    else -> file.name
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = AdTheme.colors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        AdIcon(AdIcon.CHEVRON_RIGHT, tint = AdTheme.colors.textSecondary)
                    }
                }
            }
        }

        // A queued action replaces every button. It shows the fact, adds "waiting to send" until
        // the action is sent, and shows any failure text. Returning early means an offer with a
        // pending action offers no further actions.
        if (pending != null) {
            FactLine(if (pending.sent) pending.fact else "${pending.fact} · waiting to send")
            pending.failure?.let {
                Text(it, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodySmall)
            }
            return@QueueCard
        }

        if (waiting) {
            // Each keystroke goes to onName with the offer id, and the text comes back as naming.
            // The field is flagged while the name is blank.
            if (unnamed) {
                AdTextField(
                    naming,
                    { onName(offer.id, it) },
                    Modifier.fillMaxWidth(),
                    "Who it goes to",
                    naming.isBlank(),
                    "Client name",
                    "Found before a buyer — a vehicle can only be shown to someone.",
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Share needs both no preparation running and at least one picked file. While this
                // offer is being prepared, the button reads "Preparing…".
                AdButton(
                    label = if (preparing == offer.id) "Preparing…" else "Share",
                    onClick = { onShare(offer) },
                    icon = AdIcon.SHARE,
                    level = ButtonLevel.SECONDARY,
                    enabled = preparing == null && offer.files.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                )
                // Sent is enabled when the offer already has a client, or when a name has been
                // typed. For example, an unnamed offer with a blank name leaves it disabled.
                AdButton(
                    label = "Sent to the client",
                    onClick = { onSent(offer) },
                    level = ButtonLevel.PRIMARY,
                    enabled = !unnamed || naming.isNotBlank(),
                    modifier = Modifier.weight(1f),
                )
            }
            Text("Recording that you sent it, not sending it for you.",
                color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        } else {
            // Offers in any state other than "priced" count as sent and only get the client's
            // answer buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                AdButton(
                    label = "Client declined",
                    onClick = { onDeclined(offer) },
                    level = ButtonLevel.SECONDARY,
                    modifier = Modifier.weight(1f),
                )
                AdButton(
                    label = "Client agreed",
                    onClick = { onAgreed(offer) },
                    level = ButtonLevel.PRIMARY,
                    modifier = Modifier.weight(1f),
                )
            }
            Text("Agreeing starts a deal and closes the other offers on this position as \u201cchose another\u201d.",
                color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Counts files whose kind is "photo" and treats the rest as documents. For example, three files
 * with one photo give "2 documents and 1 photo". An empty list leaves both parts null and joins to
 * blank, which becomes "nothing picked yet". OfferCard only calls this when files is non-empty.
 */
private fun contents(files: List<EditorFileDto>): String {
    val photos = files.count { it.kind == "photo" }
    val docs = files.size - photos
    return listOfNotNull(
        if (docs > 0) "$docs ${if (docs == 1) "document" else "documents"}" else null,
        if (photos > 0) "$photos ${if (photos == 1) "photo" else "photos"}" else null,
    ).joinToString(" and ").ifBlank { "nothing picked yet" }
}
