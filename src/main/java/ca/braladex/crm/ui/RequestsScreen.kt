/*
 * Renders the requests list: RequestsScreen wraps everything in SectionScaffold and draws one card
 * per request, made of a RequestHead followed by a Position row for each vehicle position. The
 * screen holds no state of its own. The query, the open/all switch, the folded-out terms and any
 * notice all come from RequestsState or parameters, and every interaction goes back to the caller
 * through a callback. The caller must feed the updated state back in, or nothing on screen
 * changes. The private terms function supplies the label/value pairs that RequestHead shows when a
 * card is open.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ca.braladex.crm.RequestsState
import ca.braladex.crm.data.RequestItemDto
import ca.braladex.crm.data.RequestRowDto
import ca.braladex.crm.dayOf
import ca.braladex.crm.money
import ca.braladex.crm.shortDayOf
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The caller decides the permissions: canCreate controls the top-bar action and the subtitle, and
 * canList decides whether the list is drawn at all. Both are checked on every recomposition.
 */
@Composable
fun RequestsScreen(
    state: RequestsState,
    person: String,
    online: Boolean,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onSearch: (String) -> Unit,
    onShowAll: (Boolean) -> Unit,
    onToggleTerms: (String) -> Unit,
    onCancelItem: (RequestItemDto) -> Unit,
    onOpenDeal: (String, String, String) -> Unit,
    onOpenOffer: (String, String, String) -> Unit,
    canCreate: Boolean,
    canList: Boolean,
    onNewRequest: () -> Unit,
    draftStarted: Boolean,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionScaffold(
        title = "Requests",
        tabs = tabs,
        current = current,
        onNavigate = onNavigate,
        onMore = onMore,
        modifier = modifier,
        // Those who can take requests get no subtitle; everyone else sees
        // who is signed in.
        trail = when {
            // canCreate is tested first, so anyone who can create gets an empty trail whatever
            // person holds. Otherwise a blank or whitespace-only person, such as "  ", falls back
            // to "Signed in".
            canCreate -> ""
            person.isBlank() -> "Signed in"
            else -> person
        },
        // While a draft is in progress the button leads back to it.
        actions = {
            if (canCreate) TopBarAction(
                label = if (draftStarted) "Finish the request" else "Take a request",
                onClick = onNewRequest,
                primary = !draftStarted,
                icon = if (draftStarted) null else AdIcon.PLUS,
            )
        },
        notice = notice,
        onNoticeShown = onNoticeShown,
    ) {
        // The offline banner is drawn before the permission check, so it also appears above the
        // "not on your screens" empty state.
        if (!online) OfflineBanner(null)
        if (!canList) {
            // Taking a request stays available; the overview of what the
            // others took is not.
            EmptyState(
                title = "Requests you take",
                body = "Taking a request is yours; the list of what everyone has taken is not on your screens.",
            )
            // Returning from the content lambda only stops the body here. The top bar and its
            // "Take a request" action stay in place, so creating a request is still reachable.
            return@SectionScaffold
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AdDimens.gutter)
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The field shows state.query and passes each edit to onSearch. If the caller does not
            // store the new text in state, the field keeps showing the old value.
            AdTextField(
                value = state.query,
                onValueChange = onSearch,
                placeholder = "Reference, client or vehicle",
                leading = {
                    Icon(
                        AdIcons.Search,
                        contentDescription = null,
                        tint = AdTheme.colors.textSecondary,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )
            // "Loading…" replaces the summary only while loading with no rows yet; during a reload
            // the old count stays visible. For example, 1 request with 3 unassigned positions
            // reads "1 request · 3 positions without a buyer". An unassigned count of 0 becomes
            // null through takeIf and is dropped by listOfNotNull.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch flips between open requests and all of them.
                val explanation =
                    if (state.loading && state.requests.isEmpty()) "Loading…"
                    else listOfNotNull(
                        "${state.requests.size} " +
                            if (state.requests.size == 1) "request" else "requests",
                        state.unassigned.takeIf { it > 0 }?.let {
                            "$it " + (if (it == 1) "position" else "positions") +
                                " without a buyer"
                        },
                    ).joinToString(" · ")
                Text(
                    explanation,
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // The string keys are mapped to a Boolean before reaching onShowAll, and the
                // highlighted option is derived back from state.all.
                Segmented(
                    options = listOf("open" to "Open", "all" to "All"),
                    selected = if (state.all) "all" else "open",
                    onSelected = { onShowAll(it == "all") },
                )
            }
            // Reminds that a started draft is not saved yet.
            if (draftStarted) {
                Text(
                    "A request is waiting to be taken — nothing has been recorded yet.",
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // An error shows above whatever rows are already loaded; it does not replace the list.
            state.error?.let {
                Text(it, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The empty state waits until loading ends, so an empty first load shows only the
        // "Loading…" line and an empty list. A blank-free query decides the title first, so a
        // search with no hits reads "Nothing matches that" even under All. The body text depends
        // only on state.all.
        if (state.requests.isEmpty() && !state.loading) {
            EmptyState(
                title = when {
                    state.query.isNotBlank() -> "Nothing matches that"
                    state.all -> "No requests yet"
                    else -> "No open requests"
                },
                body = if (state.all) {
                    "A request is the first step of the pipeline: a client, the vehicles they " +
                        "want and the terms, written once."
                } else {
                    "Requests leave this view once every position has an outcome. Switch to " +
                        "All to see the finished ones."
                },
            )
            return@SectionScaffold
        }
        // imePadding lifts the last rows above the on-screen keyboard while the search field has
        // focus.
        LazyColumn(
            Modifier.fillMaxSize().imePadding(),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // LazyColumn requires unique keys, so request ids must not repeat within
            // state.requests. Stable keys keep each card's composition tied to its request when
            // the list reorders.
            items(state.requests, key = { "request-${it.id}" }) { request ->
                Column(Modifier.fillMaxWidth()) {
                    // Whether the terms are folded out is looked up by id in state.opened, not
                    // held locally.
                    RequestHead(
                        request = request,
                        open = request.id in state.opened,
                        onToggleTerms = onToggleTerms,
                    )
                    // The "Position n" label is shown only when a request has more than one item,
                    // through the several flag.
                    request.items.forEach { item ->
                        Position(
                            item = item,
                            reference = request.reference,
                            several = request.items.size > 1,
                            itemLabels = state.itemLabels,
                            offerLabels = state.offerLabels,
                            onCancel = onCancelItem,
                            onOpenDeal = onOpenDeal,
                            onOpenOffer = onOpenOffer,
                        )
                    }
                }
            }
        }
    }
}

// Header of one request card, with its terms folded out below when open.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RequestHead(
    request: RequestRowDto,
    open: Boolean,
    onToggleTerms: (String) -> Unit,
) {
    // The button sits at the end of the row, so the weighted Column takes all the width the button
    // leaves.
    Row(
        Modifier.padding(start = AdDimens.gutter, end = 4.dp, top = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f).padding(top = 4.dp)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A null client shows one of two grey placeholders, chosen by clientHidden. Only
                // an actual client name uses the onSurface colour.
                Text(
                    request.client?.name
                        ?: if (request.clientHidden) "client not shown"
                        else "no client yet — vehicle found first",
                    style = MaterialTheme.typography.titleMedium,
                    color = if (request.client != null) MaterialTheme.colorScheme.onSurface
                    else AdTheme.colors.textSecondary,
                )
                // "medium" gets no chip and "urgent" gets the LATE tone. Any other priority value
                // is shown as its raw string in a neutral chip.
                if (request.priority != "medium") {
                    StatusChip(
                        request.priority,
                        if (request.priority == "urgent") ChipTone.LATE else ChipTone.NEUTRAL,
                    )
                }
            }
            // The deadline takes the date slot when present, otherwise the creation day. Blank
            // parts are filtered out: reference "R-12", a blank createdBy and no deadline give
            // "R-12 · " followed by the short creation day.
            Text(
                listOfNotNull(
                    request.reference,
                    request.createdBy,
                    request.deadline?.let { "by " + shortDayOf(it) } ?: shortDayOf(request.createdAt),
                ).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
        // The button only reports the request id; flipping membership in state.opened is up to the
        // caller.
        AdButton(
            if (open) "Hide terms" else "Terms",
            onClick = { onToggleTerms(request.id) },
            level = ButtonLevel.QUIET,
            icon = if (open) AdIcon.CHEVRON_UP else AdIcon.CHEVRON_DOWN,
        )
    }
    // Open state lives in state.opened keyed by request id, so the fold survives recomposition
    // and is toggled only through onToggleTerms.
    if (open) {
        RowDivider()
        Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank standing is left out, while the creation line and the optional deadline line
            // are always joined with " · ".
            Text(
                listOfNotNull(
                    request.standing.takeIf { it.isNotBlank() },
                    "taken by ${request.createdBy} on ${dayOf(request.createdAt)}",
                    request.deadline?.let { "client wants it by ${dayOf(it)}" },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
            // Terms laid out two per row.
            terms(request).chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(AdDimens.gutter)) {
                    // Each chunk's cells share the row equally by weight, so with an odd count the
                    // last cell would fill the whole row. terms always returns four pairs, which
                    // gives two full rows.
                    pair.forEach { (label, value) ->
                        Column(Modifier.weight(1f)) {
                            Text(
                                label,
                                style = MaterialTheme.typography.labelSmall,
                                color = AdTheme.colors.textSecondary,
                            )
                            Text(value, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // Notes appear only when they are present and not blank.
            request.notes?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
            }
        }
    }
}

// The terms of a request as label/value pairs, with a dash for what is missing.
private fun terms(request: RequestRowDto): List<Pair<String, String>> = listOf(
    "Search in" to request.searchCountries.joinToString(", ").ifBlank { "—" },
    "Deliver to" to listOfNotNull(
        request.destinationCountry,
        request.destinationPort,
    ).joinToString(", ").ifBlank { "—" },
    "Incoterms" to (request.incoterms ?: "—"),
    "Target price" to money(request.targetPrice, request.targetCurrency),
)

// One vehicle position of a request: its state, who works on it and the
// offers made for it.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Position(
    item: RequestItemDto,
    reference: String,
    several: Boolean,
    itemLabels: Map<String, String>,
    offerLabels: Map<String, String>,
    onCancel: (RequestItemDto) -> Unit,
    onOpenDeal: (String, String, String) -> Unit,
    onOpenOffer: (String, String, String) -> Unit,
) {
    // Colour of the state label.
    val tone = when (item.state) {
        "cancelled", "no_match" -> AdTheme.colors.danger
        "new" -> AdTheme.colors.warning
        "won" -> AdTheme.colors.success
        else -> AdTheme.colors.textSecondary
    }
    // dealId is copied to a local val so its null check can be relied on inside the lambdas below.
    // A property of another class cannot be smart-cast.
    val dealId = item.dealId
    // The row is clickable only when a deal exists, and Cancel is offered only when there is no
    // deal and canCancel is set. The same position never gets both.
    ListRow(
        title = item.vehicle,
        avatar = item.vehicle,
        subtitle = buildAnnotatedString {
            // The state label uses the tone chosen above. When itemLabels has no entry for a
            // state, the raw state code is shown instead.
            withStyle(SpanStyle(color = tone)) {
                append(itemLabels[item.state] ?: item.state)
            }
            // Each extra part follows the label after " · ". For example, several set, position 2,
            // no assignee, a blank colour and no offers give "label · Position 2 · no offers".
            listOfNotNull(
                if (several) "Position ${item.position}" else null,
                item.assignee,
                item.colour?.takeIf { it.isNotBlank() },
                if (item.offerRefs.isEmpty()) "no offers" else null,
            ).forEach { part -> append(" · $part") }
        },
        onClick = dealId?.let { id -> { onOpenDeal(id, reference, item.vehicle) } },
        trailing = if (dealId == null && item.canCancel) {
            {
                // onCancel receives the whole item, not just its id.
                AdButton(
                    "Cancel",
                    onClick = { onCancel(item) },
                    level = ButtonLevel.DANGER_QUIET,
                )
            }
        } else null,
        below = if (item.closeReason.isNullOrBlank() && item.offerRefs.isEmpty()) null else {
            {
                // The below slot is passed as null when there is neither a close reason nor an
                // offer, so such rows get no extra area.
                item.closeReason?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
                }
                if (item.offerRefs.isNotEmpty()) {
                    // The offer buttons sit with no gap between them, and the whole row is shifted
                    // 10dp to the left.
                    FlowRow(
                        Modifier.offset(x = (-10).dp),
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Each button opens its offer by id and also passes the request reference
                        // and vehicle. The state label falls back to the raw code when offerLabels
                        // lacks it.
                        item.offerRefs.forEach { offer ->
                            AdButton(
                                "${offer.reference} · ${offerLabels[offer.state] ?: offer.state}",
                                onClick = { onOpenOffer(offer.id, reference, item.vehicle) },
                                level = ButtonLevel.QUIET,
                            )
                        }
                    }
                }
            }
        },
    )
}
