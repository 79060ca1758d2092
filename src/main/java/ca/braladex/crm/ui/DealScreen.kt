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
    val snackbars = remember { SnackbarHostState() }
    // Back dismisses a viewed photo first, and only then leaves the screen.
    BackHandler {
        if (state.viewing != null) onClosePhoto() else onBack()
    }

    // Keyed on the notice text, so a new notice restarts the effect and cancels a snackbar still
    // showing; the same text twice in a row does not show again until onNoticeShown has cleared
    // it.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbars.showSnackbar(notice)
            // Runs only after the snackbar is dismissed or times out, because showSnackbar
            // suspends until then.
            onNoticeShown()
        }
    }

    val card = state.card
    // Queued non-comment actions for this deal: the first unfailed one is pending, the first failed one was refused.
    val mine = queued.filter { it.rowId == state.rowId && it.kind != QueuedAction.Kind.COMMENT }
    // Pending and refused may both be set at once; the step bar is hidden only by a pending one,
    // while the head section is handed both.
    val pending = mine.firstOrNull { it.failure == null }
    val refused = mine.firstOrNull { it.failure != null }

    val list = rememberLazyListState()
    // Lifted turns true as soon as the list moves at all, even within the first item; past turns
    // true only once the head item has scrolled fully out of view.
    val lifted by remember { derivedStateOf { list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 0 } }
    val past by remember { derivedStateOf { list.firstVisibleItemIndex > 0 } }

    // The step bar shows only once the card is loaded and nothing is still pending.
    val step = state.step.takeIf { card != null && pending == null }

    Scaffold(
        modifier = modifier,
        topBar = {
            AdTopBar(
                // Once scrolled past the head, the bar carries the vehicle and its stage.
                title = if (past && state.vehicle.isNotBlank()) state.vehicle else parentLabel,
                subtitle = if (past) card?.let { stageWord(it) } ?: "" else state.reference,
                onNav = onBack,
                large = !past,
                lifted = lifted,
                navTonal = true,
                // A failed or stuck deal tints the bar once scrolled past the head.
                titleTrailing = if (past && card != null) when {
                    // Failed is checked before stuck, so a failed deal takes the danger tint;
                    // stuck itself also excludes failed and closed.
                    card.state == "failed" -> AdTheme.colors.danger
                    stuck(card) -> AdTheme.colors.warning
                    else -> Color.Unspecified
                } else Color.Unspecified,
            )
        },
        bottomBar = {
            if (step != null) StepBar(step, onStep)
        },
        snackbarHost = { SnackbarHost(snackbars) { AdSnackbarHost(it) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.padding(inner).consumeWindowInsets(inner)) {
            if (!online) OfflineBanner()
            LazyColumn(modifier = Modifier.fillMaxSize().imePadding(), state = list, contentPadding = PaddingValues(bottom = 24.dp)) {
                item(key = "head") { headSection(state, pending, refused, onDismissFailure) }

                if (state.error != null && card == null) {
                    item(key = "error") { errorSection(state, onRetry) }
                }

                if (card == null) {
                    if (state.loading) item(key = "loading") { loadingSection() }
                    // With no card there is nothing to lay out beyond the error and loading rows,
                    // so the list stops here rather than reading fields of a null card.
                    return@LazyColumn
                }

                item(key = "stages") { stagesSection(card) }
                if (card.state == "failed") item(key = "failed") { failedSection(card) }
                // While the delivery address is still owed it shows near the top; otherwise it
                // follows the vehicle.
                val dueAddress = owesAddress(card)
                // Both placements of the address share the key "delivery"; at most one is ever
                // emitted, since this needs dueAddress and the later one needs its negation.
                if (dueAddress) item(key = "delivery") { deliverySection(card, canRecordDelivery, pending, onDelivery) }
                if (card.finalPrice != null || card.purchasePrice != null || card.dealerName != null) {
                    item(key = "money") { moneySection(card, canSeeMargin) }
                }
                if (card.clientName != null || card.finalPrice != null) item(key = "client") { clientSection(card) }
                item(key = "vehicle") { vehicleSection(card) }
                if (!dueAddress && !card.deliveryAddress.isNullOrBlank()) {
                    item(key = "delivery") { deliveryAddressSection(card) }
                }
                if (!card.offerText.isNullOrBlank()) item(key = "offer-text") { offerTextSection(card) }
                item(key = "media") { mediaSection(card, state, onOpenPhoto) }
                if (card.papers.isNotEmpty()) item(key = "papers") { papersSection(card) }
                item(key = "comments") { commentsSection(state, queued, canComment, onComment, onSend) }
                history(this, state.history, state.historyOpen, onToggleHistory)
                // The fail action is hidden while a queued action is still pending, so a second
                // step cannot be started over an unsent one.
                if (state.failure != null && pending == null) item(key = "fail") { failSection(onFail) }
            }
        }
    }

    // Labelled with what the photo is, which vehicle it belongs to, and whether the client has seen it.
    state.viewing?.let { photo ->
        val page = state.page
        // Drawn after the Scaffold so it sits on top of the whole screen, bars included.
        PhotoViewer(
            photo = photo,
            page = page,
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
 * A failed deal always reads "Failed" whatever labels the card carries; any other state without a
 * label shows its raw state value.
 */
private fun stageWord(card: DealCardDto): String =
    if (card.state == "failed") "Failed" else card.stageLabels[card.state] ?: card.state
