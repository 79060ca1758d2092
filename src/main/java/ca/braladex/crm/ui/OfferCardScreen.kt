/*
 * Renders a read-only detail screen for one offer from an OfferCardState, inside a Scaffold with a
 * top bar, a snackbar host and an optional offline banner. OfferCardScreen decides which sections
 * to build from whether a card, an error or a loading flag is present, and from the two visibility
 * flags. Head, Standing, Purchase, ToClient and Documents each read the same card, and all but
 * Head and Documents hand label/value pairs to Facts for layout. The caller owns all state: a
 * notice is shown once and then reported back through onNoticeShown, and document taps go out
 * through onOpenDocument while state.fetching names the document being opened.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.OfferCardState
import ca.braladex.crm.data.OfferDocumentDto
import ca.braladex.crm.data.OfferDto
import ca.braladex.crm.dayOf
import ca.braladex.crm.money
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The offer's card.
 *
 * One car, seen whole: where it stands, the price paid, the client it goes to,
 * and its paper. The purchase and client blocks are shown only when the caller
 * allows them.
 */
@Composable
fun OfferCardScreen(
    state: OfferCardState,
    online: Boolean,
    canSeePurchase: Boolean,
    canSeeClient: Boolean,
    onBack: () -> Unit,
    onOpenDocument: (OfferDocumentDto) -> Unit,
    onRetry: () -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one SnackbarHostState across recompositions, so a snackbar that is showing
    // survives a redraw.
    val snackbars = remember { SnackbarHostState() }
    // System back goes to the same onBack as the top bar's back action.
    BackHandler(onBack = onBack)

    // The effect restarts whenever notice changes. showSnackbar suspends until the snackbar goes
    // away, and only then is onNoticeShown called so the caller can clear it. If notice changes
    // first, the running effect is cancelled and the old notice is never acknowledged. A null
    // notice does nothing.
    LaunchedEffect(notice) {
        notice?.let { snackbars.showSnackbar(it); onNoticeShown() }
    }

    // Copying the card into a local val lets the null check below smart-cast it, so every later
    // section can use it as non-null.
    val card = state.card
    Scaffold(
        modifier = modifier,
        topBar = {
            AdTopBar(
                title = "Requests",
                onBack = onBack,
                parent = true,
                actions = { card?.let { StatusPill(stateWords(it), toneOfOffer(it.state)) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbars) { Snackbar(it) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The banner depends only on connectivity, so it also appears above a card that loaded
            // fine.
            if (!online) OfflineBanner(null, instead = "No connection. This is what we managed to load; the documents live on the server.")

            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                // Head is always the first item because it works from state.reference and
                // state.vehicle even when no card exists.
                item(key = "head") { Head(state) }

                // A failure that left nothing to show gets one sentence and a
                // way to try again.
                if (state.error != null && card == null) {
                    // The error item appears only when there is no card to show. An error that
                    // arrives alongside a card gets no item here.
                    item(key = "error") {
                        Column(
                            Modifier.fillMaxWidth().padding(AdDimens.gutter),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                state.error ?: "This offer isn't available.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = AdTheme.colors.textSecondary,
                            )
                            Spacer(Modifier.height(14.dp))
                            OutlinedButton(onClick = onRetry) { Text("Retry") }
                        }
                    }
                }
                // With no card, the list stops after the head, the possible error item and, while
                // loading, a skeleton. Error and skeleton can appear together.
                if (card == null) {
                    if (state.loading) item(key = "loading") { SkeletonList() }
                    return@LazyColumn
                }

                // Each section has a fixed key, so LazyColumn keeps item identity when optional
                // sections come and go.
                item(key = "where") { Standing(card) }

                // Purchase details are built only when the caller's flag allows them; otherwise
                // the item is absent, not merely hidden.
                if (canSeePurchase) {
                    item(key = "purchase") {
                        SectionHeader("What was paid")
                        Purchase(card)
                    }
                }
                // The client block follows the same rule under its own flag, independent of the
                // purchase flag.
                if (canSeeClient) {
                    item(key = "client") {
                        SectionHeader("To the client")
                        ToClient(card)
                    }
                }
                item(key = "docs") {
                    SectionHeader("Documents")
                    // fetching is passed down so the row being opened can show progress and all
                    // rows can refuse new taps.
                    Documents(card.documents, state.fetching, onOpenDocument)
                }

                // A count of zero or less leaves out both competing items; a count of 2 reads "2
                // on this request".
                if (card.competingOffers > 0) {
                    item(key = "competing") {
                        SectionBlock {
                            KeyValueRow(
                                "Other purchase offers",
                                "${card.competingOffers} on this request",
                            )
                        }
                    }
                    item(key = "competing-note") { OfferCompetingNote(card)(this) }
                }
            }
        }
    }
}

@Composable
private fun Head(state: OfferCardState) {
    val card = state.card
    val reference = state.reference.takeIf { it.isNotBlank() }
    // Position is shown only for multi-position requests: position 2 with 3 positions gives
    // "Position 2 of 3", while a single-position request yields null and is dropped from the
    // trail.
    val position = card?.takeIf { it.positionsInRequest > 1 }
        ?.let { "Position ${it.position} of ${it.positionsInRequest}" }
    val colour = card?.exteriorColor?.takeIf { it.isNotBlank() }

    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(AdDimens.gutter, 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The brand mark is driven by the same vehicle text shown as the title.
        BrandMark(state.vehicle)
        Column(modifier = Modifier.weight(1f)) {
            Text(state.vehicle, style = MaterialTheme.typography.headlineSmall)
            // Reference, position in the request and colour, whichever are known.
            val trail = listOfNotNull(reference, position, colour)
                .joinToString(" · ")
            // When reference, position and colour are all missing, the joined trail is an empty
            // string and this Text renders blank rather than being skipped.
            Text(
                text = trail,
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
    }
    // The divider sits below the head row and separates it from the sections that follow.
    RowDivider()
}

@Composable
private fun Standing(card: OfferDto) {
    // Optional rows drop out when null or blank, but Standing is always last and always present: 0
    // days reads "since today", 5 reads "5 days".
    Facts(
        listOfNotNull(
            card.closeReason?.takeIf { it.isNotBlank() }?.let { "Reason" to it },
            card.buyerName.takeIf { it.isNotBlank() }?.let { "Found by" to it },
            card.destinationCountry?.takeIf { it.isNotBlank() }?.let { "Going to" to it },
            "Standing" to if (card.standingDays == 0) "since today" else "${card.standingDays} days",
        ),
    )
}

/**
 * Price is the only purchase row that is always shown; money formats it in the purchase currency.
 */
@Composable
private fun Purchase(card: OfferDto) {
    // Price · dealer · dealer country · VIN · delivery estimate · notes:
    // blank fields are left out.
    Facts(
        listOfNotNull(
            "Price" to money(card.purchasePrice, card.purchaseCurrency),
            card.dealerName?.takeIf { it.isNotBlank() }?.let { "Dealer" to it },
            card.dealerCountry?.takeIf { it.isNotBlank() }?.let { "Dealer country" to it },
            card.vin?.takeIf { it.isNotBlank() }?.let { "VIN" to it },
            card.deliveryEstimate?.takeIf { it.isNotBlank() }?.let { "Delivery estimate" to it },
            card.dealerNotes?.takeIf { it.isNotBlank() }?.let { "Notes" to it },
        ),
    )
}

@Composable
private fun ToClient(card: OfferDto) {
    // A missing final price shows "Not set" instead of dropping the row, so the client block
    // always has at least one line.
    Facts(
        listOfNotNull(
            card.clientName?.takeIf { it.isNotBlank() }?.let { "Client" to it },
            "Price" to (card.finalPrice?.let { money(it, card.saleCurrency) } ?: "Not set"),
        ),
    )
}

/** Label/value rows in one block, divided from each other. */
@Composable
private fun Facts(rows: List<Pair<String, String>>) {
    // Rows are drawn in list order, with a divider before every row but the first, inset from the
    // start by the gutter, so n rows get n−1 dividers.
    SectionBlock {
        rows.forEachIndexed { index, (label, value) ->
            if (index > 0) RowDivider(Modifier.padding(start = AdDimens.gutter))
            KeyValueRow(label, value)
        }
    }
}

@Composable
private fun Documents(
    documents: List<OfferDocumentDto>,
    fetching: String?,
    onOpen: (OfferDocumentDto) -> Unit,
) {
    SectionBlock {
        // An empty list still draws the section block, holding one explanatory line instead of
        // rows.
        if (documents.isEmpty()) {
            Text(
                "No documents you can open.",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
                modifier = Modifier.padding(AdDimens.gutter, 14.dp),
            )
        } else {
            documents.forEachIndexed { index, doc ->
                if (index > 0) RowDivider(Modifier.padding(start = AdDimens.gutter))
                // A blank name falls back to "Document". The subtitle reads "Opening…" while this
                // document's id equals fetching. Otherwise it joins the uploader and the day of
                // upload, so an uploader with a blank date gives just the uploader. It becomes
                // "attached" when both are blank. Taps do nothing while any document is being
                // fetched.
                ListRow(
                    title = doc.name.takeIf { it.isNotBlank() } ?: "Document",
                    trailing = {
                        // size/type appear only when the API sent them.
                        doc.size?.takeIf { it > 0 }?.let {
                            // Only a positive size is shown, formatted by bytes; a null or zero
                            // size leaves no text.
                            Text(bytes(it), style = MaterialTheme.typography.bodySmall,
                                color = AdTheme.colors.textSecondary)
                        }
                        doc.fileType?.takeIf { it.isNotBlank() }?.let {
                            // The spacer comes with the file type, so a type shown without a size
                            // starts with a gap of 8dp.
                            Spacer(Modifier.width(8.dp))
                            // The type is upper-cased for display only; the document object passed
                            // to onOpen is unchanged.
                            Text(it.uppercase(), style = MaterialTheme.typography.bodySmall,
                                color = AdTheme.colors.textSecondary)
                        }
                    },
                    subtitle = plain(
                        if (fetching == doc.id) "Opening…"
                        else listOfNotNull(
                            doc.uploadedByName.takeIf { it.isNotBlank() },
                            doc.uploadedAt.takeIf { it.isNotBlank() }?.let { dayOf(it) },
                        ).joinToString(" · ").ifBlank { "attached" },
                    ),
                    // Only one document is opened at a time.
                    onClick = { if (fetching == null) onOpen(doc) },
                )
            }
        }
    }
}

// Lost and cancelled offers read as late; rejected, submitted and approved as
// waiting; anything else is neutral.
private fun toneOfOffer(state: String): ChipTone = when (state) {
    "lost", "cancelled" -> ChipTone.LATE
    "rejected", "submitted", "approved" -> ChipTone.WAITING
    else -> ChipTone.NEUTRAL
}

/** The server's label wins; the raw state only backs up a blank one. */
private fun stateWords(card: OfferDto): String =
    card.stateLabel.ifBlank { card.state }
