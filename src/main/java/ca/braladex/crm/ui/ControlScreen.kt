/*
 * Renders the Control screen from state the caller passes in, and reports every choice back
 * through callbacks. It keeps only two pieces of local state: the snackbar host and the line whose
 * detail sheet is open. A pending REMIND action hands the host and the undo and commit callbacks
 * to showUndo. The opened state goes into ControlRefreshContent, and whatever line is put in it is
 * drawn in StuckDetail over the Scaffold until the sheet is dismissed.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.PendingAction
import ca.braladex.crm.data.ControlDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.StuckDto
import ca.braladex.crm.dayOf
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme
import java.util.Locale

/**
 * What is stuck, pooled or left as a draft, for everyone or for the viewer's own department. A
 * reminder waits out its undo snackbar before it is queued; a tapped line opens its detail.
 */
@Composable
fun ControlScreen(
    control: ControlDto?,
    loading: Boolean,
    error: String?,
    scope: String,
    hidden: Set<String>,
    facts: Map<String, String>,
    queued: List<QueuedAction>,
    pending: PendingAction?,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onScope: (String) -> Unit,
    onRefresh: () -> Unit,
    onRemind: (StuckDto) -> Unit,
    onAssign: (StuckDto) -> Unit,
    onUndo: () -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the host survives recomposition; snackbars that showUndo raises appear in the
    // Scaffold's snackbarHost slot.
    val snackbars = remember { SnackbarHostState() }
    // Only a reminder offers undo here; a newer one restarts the wait.
    LaunchedEffect(pending) {
        // A null action or any other kind returns at once, so no snackbar is shown. When pending
        // changes, Compose cancels the running effect.
        val action = pending?.takeIf { it.kind == PendingAction.Kind.REMIND } ?: return@LaunchedEffect
        // Whether onUndo or onCommit fires is decided inside showUndo.
        showUndo(snackbars, action, onUndo, onCommit)
    }
    // Null means no sheet. It holds the row object itself, so an open sheet keeps showing that row
    // even after a refresh replaces control.
    val opened = remember { mutableStateOf<StuckDto?>(null) }
    // The narrower choice is the viewer's department when the server names one, else their own lines.
    val own = control?.viewer?.department?.ifBlank { null }
    // Department "sales" gives the pair ("sales", "Sales"); no department gives ("mine", "Mine").
    // The key is what onScope receives, and scope must equal one of these keys for a segment to
    // show as selected.
    val options = listOf(
        "all" to "All",
        (own ?: "mine") to (own?.replaceFirstChar { it.titlecase(Locale.UK) } ?: "Mine"),
    )
    Scaffold(
        modifier = modifier,
        topBar = { AdTopBar(title = "Control") },
        bottomBar = { AdBottomBar(sections = tabs, current = current, onSelect = onNavigate, onMore = onMore) },
        snackbarHost = { SnackbarHost(snackbars, snackbar = { AdSnackbar(it) }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.padding(inner)) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // "Loading…" appears only before the first answer arrives; a reload keeps the
                    // heading.
                    Text(
                        if (loading && control == null) "Loading…" else "What stands past its norm",
                        color = AdTheme.colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    Segmented(options = options, selected = scope, onSelected = onScope)
                }
                error?.let { Text(it, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium) }
            }
            // The spinner shows only when data is already on screen, because the first load is
            // signalled by the heading text instead. ControlRefreshContent returns a box-scoped
            // lambda, which is invoked here with the box's scope.
            PullToRefreshBox(
                isRefreshing = loading && control != null,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
                content = {
                    ControlRefreshContent(
                        control, loading, hidden, facts, queued, onRemind, onAssign, opened,
                    )(this)
                },
            )
        }
    }
    // Drawn after the Scaffold so the sheet sits above it; dismissing it resets opened to null.
    opened.value?.let { row -> StuckDetail(row, onDismiss = { opened.value = null }) }
}

/** A tapped line in full: who has it, how long it stands against its norm, what it waits for and how far it got. */
@Composable
private fun StuckDetail(row: StuckDto, onDismiss: () -> Unit) {
    // A line with no vehicle name is titled by its reference instead.
    AdSheet(
        title = row.vehicle.ifBlank { row.reference },
        onDismiss = onDismiss,
        subtitle = plain(listOf(row.reference, row.stage).filter { it.isNotBlank() }.joinToString(" · ")),
        vehicle = row.vehicle.ifBlank { null },
    ) {
        // The attention mark follows ownerId alone, so a line with an owner name but no id is
        // still flagged.
        KeyValueRow("Owner", row.ownerName.ifBlank { "nobody on it" }, attention = row.ownerId == null)
        // The norm is shown as whole days by integer division: 2880 minutes gives "2 days" and
        // 2000 gives "1 day". Attention compares exact minutes, so a line can be flagged while
        // both shown day counts are equal.
        KeyValueRow(
            "Standing",
            "${days(row.days)} · norm ${days(row.normMinutes / (24 * 60))}",
            attention = row.standingMinutes > row.normMinutes,
        )
        if (row.waitingFor.isNotBlank()) KeyValueRow("Waits for", row.waitingFor)
        // A queue that is null or blank is left out.
        row.queue?.ifBlank { null }?.let { KeyValueRow("Queue", it) }
        row.progress?.let { progress ->
            KeyValueRow(
                "Progress",
                progress.summary.ifBlank { "${progress.filled} of ${progress.total} filled" },
                attention = !progress.complete,
            )
            // Missing entries without a label are skipped rather than shown empty.
            progress.missing.filter { it.label.isNotBlank() }.forEach {
                Text(
                    "Missing: ${it.label}",
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 2.dp),
                )
            }
        }
        // An empty or null list shows nothing; a position without a label shows as its number, as
        // in "#3".
        row.positions?.takeIf { it.isNotEmpty() }?.let { positions ->
            KeyValueRow("Positions", positions.joinToString(", ") { it.label.ifBlank { "#${it.position}" } })
        }
        // The row is omitted when there is no reminder time or when dayOf returns a blank string.
        row.remindedAt?.let(::dayOf)?.ifBlank { null }?.let { KeyValueRow("Reminded", it) }
    }
}

/**
 * Only exactly 1 is singular: 0 gives "0 days" and 3 gives "3 days".
 */
private fun days(n: Int): String = "$n ${if (n == 1) "day" else "days"}"
