/*
 * Draws one deal card in Compose from a DealCardState and the shared queue of offline actions, and
 * hands every tap back through callbacks instead of changing any state itself. DealScreen picks
 * this deal's queued actions out of the queue, splits them into a pending one and a refused one,
 * and uses them with the card to decide which list items are emitted, whether the step bar appears
 * and whether the fail button appears. The list's scroll position drives the top bar: once the
 * head item has left the screen, the bar swaps the parent label and reference for the vehicle and
 * its stage. Most sections are small private composables, and several gather only the rows whose
 * facts are known and draw nothing when none are. The photo viewer is drawn after the Scaffold so
 * it covers the whole screen while state.viewing is set, and Back closes it before leaving.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ca.braladex.crm.DealCardState
import ca.braladex.crm.dayOf
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.data.DealPhotoDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.ui.theme.AdTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ca.braladex.crm.money
import ca.braladex.crm.data.TransitionOptionDto
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import ca.braladex.crm.atMoment
import ca.braladex.crm.data.HistoryEntryDto
import ca.braladex.crm.data.PaperDto
import ca.braladex.crm.shortDayOf
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdShapes

/**
 * A deal card: its facts as one scrolling list, the next step pinned to the bottom, and a
 * full-screen photo viewer drawn over the screen while a photo is open.
 */
@Composable
fun DealScreen(
    state: DealCardState,
    online: Boolean,
    canSeeMargin: Boolean,
    canComment: Boolean,
    canRecordDelivery: Boolean,
    parentLabel: String,
    queued: List<QueuedAction>,
    onBack: () -> Unit,
    onStep: () -> Unit,
    onDelivery: () -> Unit,
    onFail: () -> Unit,
    onToggleHistory: () -> Unit,
    onComment: (String) -> Unit,
    onSend: () -> Unit,
    onOpenPhoto: (DealPhotoDto) -> Unit,
    onClosePhoto: () -> Unit,
    onRetry: () -> Unit,
    onDismissFailure: (queuedId: String) -> Unit,
    notice: String? = null,
    onNoticeShown: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered so the same host survives recomposition and keeps showing a snackbar that is
    // already on screen.
    val snackbars = remember { SnackbarHostState() }
    // Back dismisses a viewed photo first, and only then leaves the screen.
    BackHandler {
        // The handler is registered with its default enabled flag, so this screen handles every
        // system back press while it is shown.
        if (state.viewing != null) onClosePhoto() else onBack()
    }

    // Keyed on the notice text, so the effect restarts only when that text changes. showSnackbar
    // suspends until the snackbar goes away, so onNoticeShown runs only after it has been seen. If
    // a new notice arrives first, the running effect is cancelled and the old one is never
    // reported. If the caller resets notice to null in onNoticeShown, posting the same text again
    // changes the key and shows it again.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbars.showSnackbar(notice)
            onNoticeShown()
        }
    }

    // Null until the card has loaded, or after a load that failed. The list below stops after the
    // head, error and loading items in that case.
    val card = state.card
    // Queued non-comment actions for this deal: the first unfailed one is pending, the first failed one was refused.
    val mine = queued.filter { it.rowId == state.rowId && it.kind != QueuedAction.Kind.COMMENT }
    // Both are taken in queue order, and both can be set at once. For example, if this row's
    // actions are [A refused, B unsent], pending is B and refused is A, and the head shows each of
    // them.
    val pending = mine.firstOrNull { it.failure == null }
    val refused = mine.firstOrNull { it.failure != null }

    // Shared by the LazyColumn and the two scroll flags below, which the top bar reads.
    val list = rememberLazyListState()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scrolled
    // pixel. lifted is true as soon as the list moves at all, for example at index 0 with offset
    // 1.
    val lifted by remember { derivedStateOf { list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 0 } }
    // past turns true only once the head item at index 0 has scrolled fully off. At index 0 with
    // offset 300, lifted is true but past is still false.
    val past by remember { derivedStateOf { list.firstVisibleItemIndex > 0 } }

    // The step bar shows only once the card is loaded and nothing is still pending.
    val step = state.step.takeIf { card != null && pending == null }

    // The bottom bar holds the step bar only while step is non-null. The snackbar host draws each
    // notice through AdSnackbar.
    Scaffold(
        modifier = modifier,
        topBar = {
            AdTopBar(
                // Once scrolled past the head, the bar carries the vehicle and its stage.
                title = if (past && state.vehicle.isNotBlank()) state.vehicle else parentLabel,
                subtitle = if (past) card?.let { stageWord(it) } ?: "" else state.reference,
                onBack = onBack,
                parent = !past,
                scrolled = lifted,
                raised = true,
                // A failed or stuck deal tints the bar once scrolled past the head.
                trailColor = if (past && card != null) when {
                    // Checked first. stuck() already excludes failed deals, so a failed card
                    // always gets the danger tint and never the warning tint.
                    card.state == "failed" -> AdTheme.colors.danger
                    // For an open deal, 7 standing days gives the warning tint and 6 gives none.
                    stuck(card) -> AdTheme.colors.warning
                    else -> Color.Unspecified
                } else Color.Unspecified,
            )
        },
        bottomBar = {
            if (step != null) StepBar(step, onStep)
        },
        snackbarHost = { SnackbarHost(snackbars) { AdSnackbar(it) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.padding(inner).consumeWindowInsets(inner)) {
            // Placed above the LazyColumn, so it stays in place while the card scrolls.
            if (!online) OfflineBanner(null)
            // imePadding lifts the list above the keyboard so the comment field stays reachable.
            // The bottom padding leaves room below the last item.
            LazyColumn(modifier = Modifier.fillMaxSize().imePadding(), state = list, contentPadding = PaddingValues(bottom = 24.dp)) {
                // Always item 0, because the past and lifted flags measure scrolling against this
                // item.
                item(key = "head") { Head(state, pending, refused, onDismissFailure) }

                // An error is shown only while there is no card. After a card has loaded, a later
                // error does not replace its sections here.
                if (state.error != null && card == null) {
                    item(key = "error") { errorSection(state, onRetry) }
                }

                // return@LazyColumn ends the builder early, so with no card the list holds at most
                // the head, the error and the loading skeleton. Error and loading can both appear
                // at once.
                if (card == null) {
                    if (state.loading) item(key = "loading") { loadingSection() }
                    return@LazyColumn
                }

                item(key = "stages") { Stages(card) }
                // Comes right after the stages, so the failure reason sits directly under the
                // stage bars it explains.
                if (card.state == "failed") item(key = "failed") { failedSection(card) }
                // While the delivery address is still owed it shows near the top; otherwise it
                // follows the vehicle.
                val dueAddress = owesAddress(card)
                // Both branches use the key "delivery". Lazy list keys must be unique, and this
                // works only because dueAddress and its negation at the second branch never both
                // hold.
                if (dueAddress) item(key = "delivery") { Delivery(card, canRecordDelivery, onDelivery) }
                // This is only a coarse gate. Money still draws nothing if its rows turn out
                // empty, for example when dealerName is blank and neither price is set.
                if (card.finalPrice != null || card.purchasePrice != null || card.dealerName != null) {
                    item(key = "money") { Money(card, canSeeMargin) }
                }
                // With only a final price known, Client still appears and shows a dash for the
                // name.
                if (card.clientName != null || card.finalPrice != null) item(key = "client") { Client(card) }
                // Always emitted, but Vehicle draws nothing when none of its facts are known.
                item(key = "vehicle") { Vehicle(card) }
                // The second "delivery" item: a recorded address that no longer holds anything up.
                // It cannot coexist with the first one.
                if (!dueAddress && !card.deliveryAddress.isNullOrBlank()) {
                    item(key = "delivery") { deliveryAddressSection(card) }
                }
                if (!card.offerText.isNullOrBlank()) item(key = "offer-text") { offerTextSection(card) }
                // Always emitted, so an empty gallery still shows its "Nothing recorded yet."
                // line.
                item(key = "media") { Media(card, state.thumbs, onOpenPhoto) }
                if (card.papers.isNotEmpty()) item(key = "papers") { Papers(card.papers) }
                // Receives the whole queue and keeps only the comment-kind actions for this row,
                // the opposite of the filter used for pending and refused.
                item(key = "comments") { commentsSection(state, queued, canComment, onComment, onSend) }
                // An extension on the list scope, not an item itself. It adds the header item and,
                // while open, one item per entry.
                history(state.history, state.historyOpen, onToggleHistory)
                // Hidden whenever an action is still pending, so the dealer cannot start a failure
                // while another action waits in the queue.
                if (state.failure != null && pending == null) item(key = "fail") { failSection(onFail) }
            }
        }
    }

    // Labelled with what the photo is, which vehicle it belongs to, and whether the client has seen it.
    state.viewing?.let { photo ->
        PhotoViewer(
            photo = photo,
            page = state.page,
            label = card?.stageLabels?.get(photo.dealState ?: "") ?: photo.name,
            meta = listOfNotNull(
                card?.vehicle,
                photo.uploadedAt.ifBlank { null }?.let { "recorded ${dayOf(it)}" },
                "the client has seen this".takeIf { photo.shared },
            ).joinToString(" · "),
            onClose = onClosePhoto,
        )
    }
}

// A deal standing a week or more without having failed or closed.
private fun stuck(card: DealCardDto): Boolean =
    card.standingDays >= 7 && card.state != "failed" && card.state != "closed"

/**
 * A failed card always reads "Failed". Otherwise the state token is looked up in stageLabels and
 * shown raw when there is no label; a state "x" with no entry reads "x".
 */
private fun stageWord(card: DealCardDto): String =
    if (card.state == "failed") "Failed" else card.stageLabels[card.state] ?: card.state

/**
 * The opt-in is needed for FlowRow. Head is always list item 0: the vehicle title, then status
 * chips, then the pending action's fact line, then any refused action with its dismiss button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Head(
    state: DealCardState,
    pending: QueuedAction?,
    refused: QueuedAction?,
    onDismissFailure: (String) -> Unit,
) {
    // Can be null while loading. The chips then show only for a pending action, and the fact lines
    // still render.
    val deal = state.card
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(start = AdDimens.gutter, end = AdDimens.gutter, top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Vehicle title; falls back to "Deal" when the vehicle is blank.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            BrandMark(state.vehicle)
            Text(
                state.vehicle.takeUnless(String::isBlank) ?: "Deal",
                modifier = Modifier.padding(top = 3.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // Status chips for the card and the queued action.
        if (deal != null || pending != null) {
            // FlowRow wraps the chips onto extra lines when they do not fit across the head.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (deal != null) {
                    // The order decides the chip. Failed comes first, then closed, then stuck; any
                    // other deal gets plain text instead of a chip.
                    when {
                        deal.state == "failed" -> StatusChip("Failed", ChipTone.LATE)
                        deal.state == "closed" -> StatusChip("Closed", ChipTone.DONE)
                        // For example, an open deal standing 9 days reads "No movement for 9
                        // days". At 1 day it falls to the text "standing 1 day", and at 3 days to
                        // "standing 3 days".
                        stuck(deal) -> StatusChip("No movement for ${deal.standingDays} days", ChipTone.WAITING)
                        else -> Text("standing ${deal.standingDays} ${if (deal.standingDays == 1) "day" else "days"}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = AdTheme.colors.textSecondary, modifier = Modifier.align(Alignment.CenterVertically))
                    }
                    // Can appear next to the stuck chip, because owesAddress and stuck both apply
                    // only to open deals.
                    if (owesAddress(deal)) StatusChip("No address yet", ChipTone.WAITING)
                    // The position chip is left out for a one-position request, since "Position 1
                    // of 1" would say nothing.
                    if (deal.positionsInRequest > 1) {
                        StatusChip("Position ${deal.position} of ${deal.positionsInRequest}", ChipTone.NEUTRAL)
                    }
                }
                if (pending != null) {
                    // sent marks an action that has gone out. An unsent one reads Queued.
                    if (pending.sent) StatusChip("Sent", ChipTone.DONE) else StatusChip("Queued", ChipTone.NEUTRAL)
                }
            }
        }

        pending?.let {
            // The queued action's own fact line. An unsent action gets " · waiting to send" added
            // to it.
            FactLine(if (it.sent) it.fact else "${it.fact} · waiting to send")
        }

        // A refused action stays on screen until the dealer dismisses it.
        refused?.let { failed ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weight lets the message take the width left over by the button, rather than
                // pushing the button off the row.
                Text("Not recorded · ${failed.failure}", style = MaterialTheme.typography.bodyMedium,
                    color = AdTheme.colors.warning, modifier = Modifier.weight(1f))
                // The click lambda is remembered per onDismissFailure and refused, so a different
                // refused action gets a new lambda carrying its own id.
                AdButton("Dismiss", onClick = remember(onDismissFailure, refused) { { onDismissFailure(failed.id) } },
                    level = ButtonLevel.QUIET)
            }
        }
    }
}

/**
 * The deal's stage bars, one per stage, with the previous, current and next
 * stage named underneath. When the card's state matches none of its stages,
 * the last stage reached and its day are shown instead.
 */
@Composable
private fun Stages(card: DealCardDto) {
    // The bars read the state token, index by index, against the pipeline's own stages.
    val current = card.stages.indexOfFirst { it.state == card.state }
    // A failed card ignores current entirely. Each stage shows only whether it was reached, using
    // its at stamp.
    val failed = card.state == "failed"
    // With stages [a, b, c, d] and state c, current is 2 and the result is PASSED, PASSED,
    // CURRENT, AHEAD. When the state matches no stage, current is -1 and any stage with an at
    // stamp counts as passed.
    val states = card.stages.mapIndexed { i, stage ->
        // A failed deal keeps the stages it reached and skips the rest.
        if (failed) { if (stage.at != null) StageState.PASSED else StageState.SKIPPED }
        else when {
            i == current -> StageState.CURRENT
            current >= 0 && i < current -> StageState.PASSED
            current < 0 && stage.at != null -> StageState.PASSED
            else -> StageState.AHEAD
        }
    }
    // Remembered per card. The label lookup falls back to the raw state token when stageLabels has
    // no entry.
    val label = remember(card) { { state: String -> card.stageLabels[state] ?: state } }
    // The outer column paints the background behind the divider, the bars and the closing edge
    // alike.
    Column(Modifier.background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
    RowDivider()
    Column(
        Modifier.padding(horizontal = AdDimens.gutter, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Receives one StageState per stage, in the same order as card.stages.
        StageBars(states)
        when {
            // Shows the last stage with an at stamp and its short day. A blank day is dropped,
            // leaving only "Got as far as …". If no stage was ever reached, nothing is shown under
            // the bars.
            current < 0 -> card.stages.lastOrNull { it.at != null }?.let { reached ->
                Text(
                    listOfNotNull("Got as far as ${label(reached.state)}",
                        reached.at?.let(::shortDayOf)?.ifBlank { null })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = AdTheme.colors.textSecondary,
                )
            }
            else -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The previous and the next stage share the leftover width; the current
                // one sits between them, its day in a quieter span.
                Text(
                    card.stages.getOrNull(current - 1)?.let { label(it.state) } ?: "",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The middle text has no weight, so it keeps its natural width. The two weighted
                // side texts split what is left and ellipsize.
                Text(buildAnnotatedString {
                    // Indexing here is safe because this branch runs only when current is zero or
                    // more.
                    append(label(card.stages[current].state))
                    // The day is added only when shortDayOf returns something non-blank, so a
                    // blank day leaves no trailing dot.
                    card.stages[current].at?.let(::shortDayOf)?.ifBlank { null }?.let { date ->
                        withStyle(SpanStyle(color = AdTheme.colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Normal)) {
                            append(" · $date")
                        }
                    }
                }, maxLines = 1, style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    card.stages.getOrNull(current + 1)?.let { label(it.state) } ?: "",
                    Modifier.weight(1f), textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // Closes the block that the divider above opened.
    ListEdge()
    }
}

/**
 * The request's summary. For 3 positions with one sibling won, one in progress and one cancelled,
 * the second line reads "3 positions in the request · 1 closed, 1 in progress, 1 cancelled".
 */
@Composable
private fun Client(card: DealCardDto) {
    SectionCaption("Client")
    SectionBlock {
        Column(Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp)) {
            Text(card.clientName ?: "—", style = MaterialTheme.typography.titleMedium)
            // Only exactly 1 takes the singular wording. Any other count, 0 included, goes to the
            // plural branch with the sibling counts.
            val positions = if (card.positionsInRequest == 1) {
                "A single position in the request"
            } else {
                "${card.positionsInRequest} positions in the request · " +
                    "${card.siblings.won} closed, ${card.siblings.inProgress} in progress, " +
                    "${card.siblings.cancelled} cancelled"
            }
            Text(
                positions,
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun Vehicle(card: DealCardDto) {
    // Copied into a local so the smart cast to non-null holds inside the row lambdas.
    val shipment = card.shipment
    // Only the facts that are known become rows; the section is skipped when none are.
    val rows = buildList<@Composable () -> Unit> {
        // The VIN row appears whenever there is a shipment, even without a VIN. The row then says
        // "not recorded yet" and is flagged for attention.
        if (shipment != null) add {
            // A blank VIN counts as missing. Only a real VIN is shown in the monospaced style.
            val vin = shipment.vin?.takeIf { it.isNotBlank() }
            KeyValueRow(
                shipment.vinLabel,
                vin ?: "not recorded yet",
                mono = vin != null,
                attention = vin == null,
            )
        }
        card.exteriorColor?.takeIf { it.isNotBlank() }
            ?.let { color -> add { KeyValueRow("Colour", color) } }
        card.destinationCountry?.takeIf { it.isNotBlank() }
            ?.let { country -> add { KeyValueRow("Going to", country) } }
        if (card.salesName.isNotBlank()) add { KeyValueRow("Sales manager", card.salesName) }
    }
    // Returning here skips the caption as well, so an unknown vehicle leaves no empty section
    // behind.
    if (rows.isEmpty()) return
    SectionCaption("Vehicle")
    SectionBlock {
        // Dividers go only between rows, never above the first one.
        rows.forEachIndexed { index, row ->
            if (index > 0) RowDivider()
            row()
        }
    }
}

// The delivery section of the deal screen. It shows the delivery address,
// or a prompt to record it when none is set.
@Composable
private fun Delivery(card: DealCardDto, canRecord: Boolean, onCollect: () -> Unit) {
    SectionCaption("Delivery address")
    SectionBlock {
        // A blank address is treated the same as none and gets the prompt below.
        val address = card.deliveryAddress
        if (!address.isNullOrBlank()) {
            Column(
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            ) {
                Text(text = address, style = MaterialTheme.typography.titleMedium)

                Text(
                    text = "Collected \u00b7 the warehouse step is unblocked",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AdTheme.colors.success,
                )
            }
        } else {
            // The missing-address branch: a warning icon, the reason the warehouse is blocked, and
            // a button to record the address when allowed.
            Column(
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AdIcon(AdIcon.NO_ADDRESS, size = 22.dp, tint = AdTheme.colors.warning)

                    Text(
                        text = "The vehicle cannot be accepted at the warehouse until the " +
                            "client says where it goes.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }

                // Without canRecord, the dealer sees only the warning, with no way to act on it
                // here.
                if (canRecord) {
                    AdButton(
                        label = "Record the address",
                        onClick = onCollect,
                        level = ButtonLevel.SECONDARY,
                    )
                }
            }
        }
    }
}

/**
 * Public, unlike the other sections. The thumbnails come in keyed by photo id, and a photo with no
 * thumbnail shows a placeholder glyph.
 */
@Composable
fun Media(
    card: DealCardDto,
    thumbs: Map<String, ImageBitmap>,
    onOpen: (DealPhotoDto) -> Unit,
) {
    // sharedPhotos is read from the card rather than counted from the photos, so the two numbers
    // come from different fields.
    val sub = "${card.sharedPhotos} of ${card.photos.size} shared with the client"
    // The subtitle is dropped for an empty gallery, which would otherwise read "0 of 0 shared".
    SectionCaption("Photos and documents", sub = if (card.photos.isEmpty()) null else sub)
    SectionBlock {
        if (card.photos.isEmpty()) {
            Text(
                "Nothing recorded yet.",
                style = MaterialTheme.typography.bodyLarge,
                color = AdTheme.colors.textSecondary,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            )
            // Ends only this SectionBlock lambda, so the tile grid is not drawn under the
            // empty-gallery text.
            return@SectionBlock
        }
        Column(
            modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Two tiles per row; a lone tile is padded with an equal-weight spacer.
            card.photos.chunked(2).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The label is the stage label for the photo's dealState, or the photo's name
                    // when there is none. A null dealState is looked up as "". A non-blank upload
                    // day is added after a dot.
                    rowItems.forEach { photo ->
                        PhotoTile(
                            photo = photo,
                            thumb = thumbs[photo.id],
                            label = listOfNotNull(
                                card.stageLabels[photo.dealState ?: ""] ?: photo.name,
                                photo.uploadedAt.takeIf { it.isNotBlank() }?.let(::dayOf),
                            ).joinToString(" · "),
                            onOpen = { onOpen(photo) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // With 5 photos, the rows hold 2, 2 and 1 tiles. The spacer on the last row
                    // keeps its lone tile at half width instead of stretching it.
                    if (rowItems.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun PhotoTile(
    photo: DealPhotoDto,
    thumb: ImageBitmap?,
    label: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded shape.
    Column(
        modifier = modifier
            .clip(AdShapes.soft)
            .background(AdTheme.colors.fillTertiary)
            .clickable(onClick = onOpen),
    ) {
        // The fixed height keeps every tile the same size, whether it shows a thumbnail or a
        // glyph.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(92.dp)
                .clip(AdShapes.soft)
                .background(AdTheme.colors.fillSecondary),
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                Image(
                    bitmap = thumb,
                    contentDescription = photo.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Videos are recognised by the file extension in the photo's name.
                PhosphorGlyph(
                    if (photo.isVideo) Phosphor.Video else Phosphor.Image,
                    color = AdTheme.colors.textTertiary,
                    size = 20.dp,
                )
            }
            if (photo.shared) {
                // RoundedCornerShape(50) rounds by 50 percent, which turns the badge into a pill
                // in the tile's top-left corner.
                Text(
                    "Client",
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(AdTheme.colors.tintBg)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
        // The label is capped at two lines so the tiles in a row stay level.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = AdTheme.colors.textSecondary,
            modifier = Modifier.padding(start = 5.dp, end = 5.dp, top = 5.dp, bottom = 6.dp),
            maxLines = 2,
        )
    }
}

// Renders the list of deal documents, one row per paper with its label and status.
@Composable
private fun Papers(papers: List<PaperDto>) {
    // The paperwork. Each paper says whether it exists and, if not, what it is waiting on.
    SectionCaption("Deal documents")
    // Same pattern as the other sections: a divider before every paper except the first.
    SectionBlock {
        papers.forEachIndexed { i, paper ->
            if (i > 0) RowDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp)
                    .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = paper.label,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The first matching branch wins. A paper with a fileId reads Ready even if
                // waitingFor is also set. A missing generatedAt reads "made earlier".
                val state = when {
                    paper.fileId != null ->
                        "Ready · made ${paper.generatedAt?.let(::dayOf) ?: "earlier"} · opened in the web"
                    // The wait reason is shown exactly as it arrives, with no prefix.
                    paper.waitingFor != null -> paper.waitingFor
                    paper.reached -> "ready to be made — in the web, where the details are"
                    else -> "not yet — the deal has not reached this stage"
                }
                Text(
                    text = state,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (paper.fileId != null) AdTheme.colors.success else AdTheme.colors.textSecondary,
                )
            }
        }
    }
}

/** Collapsible history section: a header row that toggles [open], then one row per entry while open. */
private fun LazyListScope.history(
    entries: List<HistoryEntryDto>,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // The header is one item with a fixed key, so toggling open keeps its place in the list.
    item(key = "history") {
        Spacer(Modifier.height(12.dp))
        ListEdge()
        // The role makes accessibility services announce the whole header row as a button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                .clickable(role = Role.Button, onClick = onToggle)
                .defaultMinSize(minHeight = 56.dp)
                .padding(horizontal = AdDimens.gutter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "History",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            // The count is shown even while the section is closed. One entry reads "1 event".
            Text(
                text = "${entries.size} ${if (entries.size == 1) "event" else "events"}",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
            AdIcon(
                icon = if (open) AdIcon.CHEVRON_UP else AdIcon.CHEVRON_DOWN,
                tint = AdTheme.colors.textSecondary,
            )
        }
        // While closed, the header draws its own bottom edge, because the closing edge item
        // further down is not emitted.
        if (!open) ListEdge()
    }
    // Returning here leaves out both the entry rows and the closing edge.
    if (!open) return
    entries.forEachIndexed { i, row ->
        item(key = "history-$i") {
            RowDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                    .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = row.what,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // atMoment formats the entry's raw when value for display.
                Text(
                    text = atMoment(row.`when`),
                    style = MaterialTheme.typography.bodySmall,
                    color = AdTheme.colors.textSecondary,
                )
            }
        }
    }
    // Closes the open block after the last entry. With no entries, it sits directly under the
    // header.
    item(key = "history-end") { ListEdge() }
}

/**
 * The address is owed while a deal that is still open has none recorded: the warehouse will not
 * take the vehicle without it, so it is raised near the top and chipped in the head.
 */
private fun owesAddress(card: DealCardDto): Boolean =
    card.deliveryAddress.isNullOrBlank() && card.state != "failed" && card.state != "closed"

/** Shown only while there is no card to lay out: why it did not load, and a way to ask again. */
@Composable
private fun errorSection(state: DealCardState, onRetry: () -> Unit) {
    // Called only when state.error is non-null, so the empty-string fallback below only satisfies
    // the type.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            state.error ?: "",
            color = AdTheme.colors.warning,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Retrying is left entirely to the caller.
        AdButton("Try again", onClick = onRetry, level = ButtonLevel.SECONDARY)
    }
}

/** Placeholder rows standing where the card's sections will appear. */
@Composable
private fun loadingSection() {
    // Two skeleton rows separated by a hairline gap, standing in for the sections until the card
    // arrives.
    Column {
        RowSkeleton(listOf(0.4f, 0.7f))
        Spacer(Modifier.height(AdDimens.hairline))
        RowSkeleton(listOf(0.55f, 0.35f, 0.6f))
    }
}

/** Why the deal failed, who said so and when; the stages above keep what it reached. */
@Composable
private fun failedSection(card: DealCardDto) {
    SectionCaption("Failed")
    SectionBlock {
        Column(
            Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A blank reason is treated as no reason.
            Text(
                card.failureReason?.ifBlank { null } ?: "No reason given",
                color = AdTheme.colors.danger,
                style = MaterialTheme.typography.titleMedium,
            )
            // Who and when drop out when unknown; the line is skipped when both are.
            listOfNotNull(
                card.failedBy?.ifBlank { null },
                card.failedAt?.let(::dayOf)?.ifBlank { null },
            ).takeIf { it.isNotEmpty() }?.let {
                Text(
                    it.joinToString(" · "),
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * What the vehicle sells for, what was paid and to whom. The margin is company-private: it shows
 * only to people whose rights allow it, whatever the card carries.
 */
@Composable
private fun Money(card: DealCardDto, canSeeMargin: Boolean) {
    // The same row-lambda pattern as Vehicle. The section appears only when at least one money
    // fact is known.
    val rows = buildList<@Composable () -> Unit> {
        // The "Priced" row exists only under a sale price. For example, a price with no pricer and
        // no day adds just the price row.
        card.finalPrice?.let { price ->
            add { KeyValueRow("Sale price", money(price, card.currency)) }
            // Who set the price and on which day, when the card knows.
            listOfNotNull(card.pricedBy?.ifBlank { null }, card.pricedAt?.let(::dayOf)?.ifBlank { null })
                .takeIf { it.isNotEmpty() }
                ?.let { by -> add { KeyValueRow("Priced", by.joinToString(" · ")) } }
        }
        // Uses purchaseCurrency, which can differ from the sale currency used for the price and
        // the margin.
        card.purchasePrice?.let { paid ->
            add { KeyValueRow("Bought for", money(paid, card.purchaseCurrency)) }
        }
        // A blank dealer name skips the row, and a blank country is dropped from it.
        card.dealerName?.ifBlank { null }?.let { dealer ->
            add {
                KeyValueRow(
                    "Bought from",
                    listOfNotNull(dealer, card.dealerCountry?.ifBlank { null }).joinToString(" · "),
                )
            }
        }
        card.buyerName?.ifBlank { null }?.let { buyer -> add { KeyValueRow("Bought by", buyer) } }
        // The rate is printed through its own toString, with no rounding or currency formatting.
        card.exchangeRate?.let { rate ->
            add {
                KeyValueRow(
                    "Exchange rate",
                    listOfNotNull("$rate", card.exchangeRateDate?.let(::dayOf)?.ifBlank { null })
                        .joinToString(" · "),
                )
            }
        }
        // The margin is left out entirely when canSeeMargin is false, even if the card carries
        // one. It is shown in the sale currency.
        if (canSeeMargin) card.margin?.let { margin ->
            add { KeyValueRow("Margin", money(margin, card.currency)) }
        }
    }
    // Returning here skips the caption too, so an empty Money item takes no space.
    if (rows.isEmpty()) return
    SectionCaption("Money")
    SectionBlock {
        rows.forEachIndexed { index, row ->
            if (index > 0) RowDivider()
            row()
        }
    }
}

/** The recorded address once it no longer holds anything up; it follows the vehicle. */
@Composable
private fun deliveryAddressSection(card: DealCardDto) {
    // Called only for a non-blank address, so orEmpty just satisfies the nullable type.
    SectionCaption("Delivery address")
    SectionBlock {
        Text(
            card.deliveryAddress.orEmpty(),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
        )
    }
}

/** The text the client was sent with the offer, as written. */
@Composable
private fun offerTextSection(card: DealCardDto) {
    // Called only when the offer text is non-blank, so orEmpty never shows an empty block.
    SectionCaption("What the client was told")
    SectionBlock {
        Text(
            card.offerText.orEmpty(),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
        )
    }
}

/**
 * The deal's comments, then the ones written on this phone and still queued, then the field to
 * write one. Queued comments say whether they are waiting or were refused.
 */
@Composable
private fun commentsSection(
    state: DealCardState,
    queued: List<QueuedAction>,
    canComment: Boolean,
    onComment: (String) -> Unit,
    onSend: () -> Unit,
) {
    // Only comment-kind actions for this row. The other kinds are shown in the head.
    val mine = queued.filter { it.rowId == state.rowId && it.kind == QueuedAction.Kind.COMMENT }
    SectionCaption("Comments")
    SectionBlock {
        // The empty text shows only when there are no saved comments and no queued ones either.
        if (state.comments.isEmpty() && mine.isEmpty()) {
            Text(
                "No comments yet.",
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            )
        }
        state.comments.forEachIndexed { i, comment ->
            if (i > 0) RowDivider()
            // An initial is taken from the comment itself, or else from the author's first
            // character. If both are blank, the badge is empty.
            CommentRow(
                initial = comment.initial.ifBlank { comment.author.take(1) },
                body = comment.body,
                meta = listOfNotNull(comment.author.ifBlank { null }, atMoment(comment.`when`).ifBlank { null })
                    .joinToString(" · "),
            )
        }
        mine.forEachIndexed { i, action ->
            if (i > 0 || state.comments.isNotEmpty()) RowDivider()
            CommentRow(
                initial = "·",
                body = action.note,
                meta = when {
                    // A refusal takes priority over the sent flag. Refused comments stay listed
                    // and are tinted with the warning colour.
                    action.failure != null -> "Not recorded · ${action.failure}"
                    action.sent -> "Sent"
                    else -> "Waiting to send"
                },
                warn = action.failure != null,
            )
        }
        if (canComment) {
            // Always drawn, because the field follows either the empty text or at least one
            // comment row.
            RowDivider()
            Column(
                Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A controlled field: it shows state.saying, and every edit goes to onComment,
                // which the caller must feed back into saying.
                AdTextField(
                    value = state.saying,
                    onValueChange = onComment,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Write a comment",
                    singleLine = false,
                )
                // A blank comment is not sent.
                AdButton(
                    "Send",
                    onClick = onSend,
                    level = ButtonLevel.SECONDARY,
                    enabled = state.saying.isNotBlank(),
                )
            }
        }
    }
}

/** One comment: the author's initial, the text, and who and when underneath. */
@Composable
private fun CommentRow(initial: String, body: String, meta: String, warn: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(AdDimens.brandMark).background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // Uppercasing here means a lower-case author or initial still shows as a capital.
            Text(initial.uppercase(), style = MaterialTheme.typography.labelLarge)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(body, style = MaterialTheme.typography.bodyMedium)
            // A blank meta line is not drawn at all, rather than left as an empty line.
            if (meta.isNotBlank()) Text(
                meta,
                color = if (warn) AdTheme.colors.warning else AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The way out of the deal, kept quiet at the end of the card rather than in the step bar. */
@Composable
private fun failSection(onFail: () -> Unit) {
    // Reached only while state.failure is set and nothing is pending; DealScreen decides both.
    Column(Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter, vertical = 16.dp)) {
        AdButton("The deal has fallen through", onClick = onFail, level = ButtonLevel.DANGER_QUIET)
    }
}

/**
 * The next step, pinned under the card. A step that is not ready yet still opens, so the sheet
 * can collect what it waits on; what it waits on is said above the button.
 */
@Composable
private fun StepBar(step: TransitionOptionDto, onStep: () -> Unit) {
    ActionBar {
        // Blockers are listed only for a step that is not ready. A ready step shows just the
        // button.
        if (!step.ready && step.blockers.isNotEmpty()) {
            Text(
                step.blockers.joinToString(" · ") { it.message },
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The button is never disabled. A step that is not ready still calls onStep.
        AdButton(
            step.label,
            onClick = onStep,
            level = ButtonLevel.PRIMARY,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * One photo over the whole screen: the full page once it has loaded, what it is and where it
 * comes from at the top, and a close button. Taps do not fall through to the card underneath.
 */
@Composable
private fun PhotoViewer(
    photo: DealPhotoDto,
    page: ImageBitmap?,
    label: String,
    meta: String,
    onClose: () -> Unit,
) {
    // Text and icons use inverseOnSurface so they contrast with the inverseSurface backdrop.
    val ink = MaterialTheme.colorScheme.inverseOnSurface
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.inverseSurface)
            .clickable(interactionSource = null, indication = null, onClick = {}),
    ) {
        // page stays null until the full image has loaded. Fit shows the whole image with no
        // cropping.
        if (page != null) {
            Image(
                bitmap = page,
                contentDescription = label,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The page is fetched after the tap, so the viewer opens at once and fills in.
            Text(
                "Opening ${photo.name.ifBlank { "the photo" }}…",
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Drawn after the image, so this bar sits on top of it. The status-bar insets keep the bar
        // clear of the system bar.
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.8f))
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(start = AdDimens.gutter, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the label and meta all the width the close box leaves. The label is
            // cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(label, color = ink, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (meta.isNotBlank()) Text(meta, color = ink, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
            // Sized to the touch target and given a Close label and description, so the small icon
            // is easy to hit and is announced.
            Box(
                Modifier
                    .size(AdDimens.touchTarget)
                    .clickable(onClickLabel = "Close", role = Role.Button, onClick = onClose)
                    .semantics { contentDescription = "Close" },
                contentAlignment = Alignment.Center,
            ) {
                AdIcon(AdIcon.CLOSE, size = 24.dp, tint = ink)
            }
        }
    }
}

/** Videos are told apart by their file name, the only hint a photo row carries. */
private val DealPhotoDto.isVideo: Boolean
    get() = name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "m4v", "3gp", "webm")
