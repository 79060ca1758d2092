/*
 * Renders the deals list with a search field, a totals line and an Open / All / Failed toggle
 * above a pull-to-refresh body. The rows come from the caller's data; this screen filters them
 * only for the Failed tab. The query is echoed into the field and otherwise used only to word the
 * empty state. The body picks, in order, placeholders on the first load, an empty state, or the
 * list. Tapping a row passes the deal's id, reference and vehicle to onOpen.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.DealsScope
import ca.braladex.crm.data.DealCountsDto
import ca.braladex.crm.data.DealRowDto
import ca.braladex.crm.data.DealsDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The deals, searchable and split by the Open / All / Failed tabs. The Failed tab asks the server
 * for all deals (see [DealsScope]) and keeps the failed ones here. A row opens the deal card.
 */
@Composable
fun DealsScreen(
    deals: DealsDto?,
    loading: Boolean,
    error: String?,
    scope: DealsScope,
    query: String,
    online: Boolean,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onQuery: (String) -> Unit,
    onScope: (DealsScope) -> Unit,
    onOpen: (String, String, String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The match is exact on the string "failed"; on the Open and All tabs every row the server
    // sent is kept as it is.
    val rows = deals?.deals.orEmpty().let { all -> if (scope == DealsScope.FAILED) all.filter { it.state == "failed" } else all }
    SectionScaffold(
        title = "Deals",
        tabs = tabs,
        current = current,
        onNavigate = onNavigate,
        onMore = onMore,
        modifier = modifier,
    ) {
        // Offline, the banner sits above the header while the last known rows stay listed.
        if (!online) OfflineBanner(null)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AdDimens.gutter)
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each keystroke goes to onQuery; the field only shows new text once the caller passes
            // back an updated query.
            AdTextField(
                value = query,
                onValueChange = onQuery,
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
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Before any data, and not while loading (for example after an error), the
                // defaults of DealCountsDto are shown. These are server totals, so on the Failed
                // tab the line can name open and done deals that the list hides.
                Text(
                    if (loading && deals == null) "Loading…" else countsLine(deals?.counts ?: DealCountsDto()),
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Keys are the enum names, so DealsScope.valueOf turns a tapped key back into its
                // constant.
                Segmented(
                    options = listOf(DealsScope.OPEN.name to "Open", DealsScope.ALL.name to "All", DealsScope.FAILED.name to "Failed"),
                    selected = scope.name,
                    onSelected = { onScope(DealsScope.valueOf(it)) },
                )
            }
            // An error shows under the header, and any rows already loaded stay visible below it.
            error?.let {
                Text(it, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The spinner shows only on a reload, when earlier deals are already on screen.
        PullToRefreshBox(
            isRefreshing = loading && deals != null,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The branch order matters. If a reload is running and the rows are empty, the else
            // branch is taken, so the list shows only its two edges until loading ends.
            when {
                // Placeholders only before the first answer; a reload keeps the rows readable.
                deals == null && loading -> SkeletonList()
                rows.isEmpty() && !loading -> EmptyState(
                    title = when {
                        // A query is checked first, so a search with no hits reads as a failed
                        // match on any tab.
                        query.isNotBlank() -> "Nothing matches that"
                        scope == DealsScope.FAILED -> "No failed deals"
                        scope == DealsScope.OPEN -> "No open deals"
                        else -> "No deals yet"
                    },
                    body = "A deal starts when the client agrees to an offer, and moves through its stages to delivery.",
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize().imePadding(),
                    contentPadding = PaddingValues(bottom = 32.dp),
                ) {
                    // Item keys must be unique across the list: "top", "bottom" and one
                    // "deal-<id>" per row. Two rows with the same id would break the LazyColumn.
                    item(key = "top") { ListEdge() }
                    // A divider goes before every row except the first.
                    itemsIndexed(rows, key = { _, row -> "deal-${row.id}" }) { i, row ->
                        if (i > 0) RowDivider()
                        DealRow(row, deals?.stageLabels.orEmpty(), onOpen)
                    }
                    item(key = "bottom") { ListEdge() }
                }
            }
        }
    }
}

/** "3 open · 5 done · 1 failed" from the server's totals; zero counts are left out. */
private fun countsLine(counts: DealCountsDto): String =
    listOf(counts.open to "open", counts.done to "done", counts.failed to "failed")
        .filter { it.first > 0 }
        .joinToString(" · ") { "${it.first} ${it.second}" }
        .ifBlank { "No deals" }

/** One deal: the vehicle, its reference, stage and client, and how long it has stood. */
@Composable
private fun DealRow(row: DealRowDto, labels: Map<String, String>, onOpen: (String, String, String) -> Unit) {
    // Failed rows always read "Failed". Other states use the server's label, falling back to the
    // raw state, so "delivery" with no label shows as "delivery".
    val stage = if (row.state == "failed") "Failed" else labels[row.state] ?: row.state
    // Blank parts are dropped from the subtitle. onOpen receives the id, reference and vehicle in
    // that order.
    ListRow(
        title = row.vehicle.ifBlank { "Vehicle not named" },
        avatar = row.vehicle,
        subtitle = plain(
            listOfNotNull(row.reference.ifBlank { null }, stage.ifBlank { null }, row.clientName?.ifBlank { null })
                .joinToString(" · "),
        ),
        trailing = { WaitingChip(row.standingDays) },
        onClick = { onOpen(row.id, row.reference, row.vehicle) },
    )
}
