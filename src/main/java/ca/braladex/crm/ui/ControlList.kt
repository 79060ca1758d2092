package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.ControlDto
import ca.braladex.crm.data.PersonLoadDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.StuckDto
import ca.braladex.crm.data.SummaryDto
import ca.braladex.crm.dayOf
import ca.braladex.crm.rowKey
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The control list: the summary figures, the load per person, then what is stuck, what sits in a
 * pool with nobody on it and the drafts nobody sent on, each under a heading that folds its lines
 * away. Rows hidden on this phone are left out; a row with a queued action shows that action in
 * place of its buttons, so the same reminder or assignment is not sent twice.
 */
@Composable
internal fun ControlList(
    control: ControlDto,
    hidden: Set<String>,
    facts: Map<String, String>,
    queued: List<QueuedAction>,
    onRemind: (StuckDto) -> Unit,
    onAssign: (StuckDto) -> Unit,
    onOpen: (StuckDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Folded headings are the screen's own business, kept across recompositions only.
    var closed by remember { mutableStateOf(emptySet<String>()) }
    // Only the three inputs that shape the entries are keys. Facts and queued actions are read per
    // line while composing, so a change to them redraws lines without rebuilding the list.
    val entries = remember(control, hidden, closed) { entriesOf(control, hidden, closed) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        // Keys must be unique across the whole list, or the LazyColumn fails. Heading keys carry a
        // "head-" prefix to stay apart from the other entries.
        items(entries, key = { it.key }) { entry ->
            when (entry) {
                is Entry.Figures -> Figures(entry.summary)
                is Entry.People -> People(entry.people)
                is Entry.Head -> Heading(entry) {
                    // A new set is assigned rather than the old one changed, so the state write is
                    // seen and the remembered entries are rebuilt with the group folded or
                    // unfolded.
                    closed = if (entry.key in closed) closed - entry.key else closed + entry.key
                }
                is Entry.Line -> {
                    // The same row key ties a line to the hidden set, its fact and its queued
                    // actions, so all three must be built from rowKey.
                    val key = rowKey(entry.row)
                    StuckLine(
                        row = entry.row,
                        kind = entry.kind,
                        fact = facts[key],
                        // The first action still waiting or refused for this row speaks for it.
                        pending = queued.firstOrNull { it.rowId == key && (!it.sent || it.failure != null) },
                        onRemind = onRemind,
                        onAssign = onAssign,
                        onOpen = onOpen,
                    )
                    // The last line closes its block; the others are divided from the next.
                    if (entry.last) ListEdge() else RowDivider()
                }
                is Entry.Nothing -> EmptyState(entry.headline, entry.detail)
            }
        }
    }
}

/** Flattens the control view into list entries; folded groups keep their heading only. */
private fun entriesOf(control: ControlDto, hidden: Set<String>, closed: Set<String>): List<Entry> = buildList {
    // The figures and load blocks are left out when empty. They still show above the empty state
    // when every group is empty.
    if (control.summary.isNotEmpty()) add(Entry.Figures(control.summary))
    if (control.byPerson.isNotEmpty()) add(Entry.People(control.byPerson))
    val groups = listOf(
        Kind.STUCK to control.stuck,
        Kind.POOL to control.pool,
        Kind.DRAFT to control.drafts,
    ).map { (kind, rows) -> kind to rows.filterNot { rowKey(it) in hidden } }
    // Groups are tested after hidden rows are removed, so a list whose rows are all hidden on this
    // phone also reads as nothing stuck.
    if (groups.all { (_, rows) -> rows.isEmpty() }) {
        add(Entry.Nothing("Nothing is stuck", "Everything is moving within its norm, and nothing waits for an owner."))
    }
    for ((kind, rows) in groups) {
        if (rows.isEmpty()) continue
        // The key depends only on the kind, for example "head-POOL", so a folded group stays
        // folded when fresh data arrives.
        val key = "head-${kind.name}"
        val open = key !in closed
        add(Entry.Head(key, titleOf(kind), noteOf(kind, rows, control), alarm = kind == Kind.STUCK, open = open))
        // With three rows the indices are 0, 1 and 2, and only index 2 is marked last. A folded
        // group adds no lines at all.
        if (open) rows.forEachIndexed { i, row -> add(Entry.Line(row, kind, last = i == rows.lastIndex)) }
    }
}

private fun titleOf(kind: Kind): String = when (kind) {
    Kind.STUCK -> "Stuck"
    Kind.POOL -> "Nobody on it"
    Kind.DRAFT -> "Drafts not sent on"
}

/**
 * Stuck and draft counts are of the visible rows only, after hidden ones are taken out.
 */
private fun noteOf(kind: Kind, rows: List<StuckDto>, control: ControlDto): String = when (kind) {
    Kind.STUCK -> "${rows.size} standing past their norm"
    // The server's count covers the whole pool, also what this list does not show.
    Kind.POOL -> "${maxOf(control.unassigned, rows.size)} waiting for someone to take them"
    Kind.DRAFT -> "${rows.size} started and left"
}

/** The summary figures, three to a row; a figure in alarm is set in the danger colour. */
@Composable
private fun Figures(summary: List<SummaryDto>) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
        // Seven figures become rows of 3, 3 and 1, and the last row is padded with two spacers.
        summary.chunked(3).forEachIndexed { i, line ->
            if (i > 0) RowDivider()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                line.forEach { figure ->
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${figure.value}",
                            style = MaterialTheme.typography.headlineSmall,
                            color = if (figure.alarm) AdTheme.colors.danger else MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            figure.label,
                            style = MaterialTheme.typography.bodySmall,
                            color = AdTheme.colors.textSecondary,
                            maxLines = 2,
                        )
                    }
                }
                // Short last rows keep the figures in their columns.
                repeat(3 - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        ListEdge()
    }
}

/** How loaded each person is: open and overdue counts, and the age of the oldest open item. */
@Composable
private fun People(people: List<PersonLoadDto>) {
    Column {
        ControlCaption("Load by person")
        ListEdge()
        people.forEachIndexed { i, person ->
            if (i > 0) RowDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                    .defaultMinSize(minHeight = 56.dp)
                    .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(person.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Blank role or department parts are dropped. When both are blank the second
                    // line is left out, not shown empty.
                    listOfNotNull(person.role.ifBlank { null }, person.department?.ifBlank { null })
                        .takeIf { it.isNotEmpty() }
                        ?.let {
                            Text(
                                it.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = AdTheme.colors.textSecondary,
                            )
                        }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "${person.open} open" + if (person.overdue > 0) " · ${person.overdue} overdue" else "",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (person.overdue > 0) AdTheme.colors.danger else MaterialTheme.colorScheme.onSurface,
                    )
                    // The oldest age is shown only when something is open, so a person with
                    // nothing open gets no age line.
                    if (person.open > 0) {
                        Text(
                            "oldest ${person.oldestDays} ${if (person.oldestDays == 1) "day" else "days"}",
                            style = MaterialTheme.typography.bodySmall,
                            color = AdTheme.colors.textSecondary,
                        )
                    }
                }
            }
        }
        ListEdge()
    }
}

/** A group heading; a tap folds or unfolds the lines under it. */
@Composable
private fun Heading(head: Entry.Head, onToggle: () -> Unit) {
    Column {
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = if (head.open) "Fold" else "Unfold", onClick = onToggle)
                .defaultMinSize(minHeight = AdDimens.groupHeader)
                .padding(horizontal = AdDimens.gutter, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    head.title,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (head.alarm) AdTheme.colors.danger else MaterialTheme.colorScheme.onSurface,
                )
                Text(head.note, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
            }
            AdIcon(if (head.open) AdIcon.CHEVRON_UP else AdIcon.CHEVRON_DOWN, tint = AdTheme.colors.textSecondary)
        }
        // An open group's lines follow, so the edge opens their block.
        if (head.open) ListEdge()
    }
}

/**
 * One stuck, pooled or draft item: the vehicle and how long it stands, where it is and who has
 * it, what it waits for, then remind and assign. A tap anywhere else opens it.
 */
@Composable
private fun StuckLine(
    row: StuckDto,
    kind: Kind,
    fact: String?,
    pending: QueuedAction?,
    onRemind: (StuckDto) -> Unit,
    onAssign: (StuckDto) -> Unit,
    onOpen: (StuckDto) -> Unit,
) {
    // Past its norm the standing time reads as late.
    val late = row.standingMinutes > row.normMinutes
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .clickable(role = Role.Button, onClick = { onOpen(row) })
            .padding(horizontal = AdDimens.gutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                row.vehicle.ifBlank { row.reference },
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The text shows whole days, but the danger colour follows minutes against the norm. A
            // row can read "1 day" in danger colour.
            Text(
                "${row.days} ${if (row.days == 1) "day" else "days"}",
                style = MaterialTheme.typography.bodyMedium,
                color = if (late) AdTheme.colors.danger else AdTheme.colors.textSecondary,
            )
        }
        Text(
            listOfNotNull(
                row.reference.ifBlank { null },
                row.stage.ifBlank { null },
                row.queue?.ifBlank { null }.takeIf { kind == Kind.POOL },
                row.ownerName.ifBlank { null } ?: "nobody on it",
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = AdTheme.colors.textSecondary,
        )
        if (row.waitingFor.isNotBlank()) {
            Text(row.waitingFor, style = MaterialTheme.typography.bodyMedium)
        }
        // A total of zero shows no progress line rather than "0 of 0 filled".
        row.progress?.takeIf { it.total > 0 }?.let {
            Text(
                "${it.filled} of ${it.total} filled",
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
        // The line is left out when there is no reminder or its formatted day comes back blank.
        row.remindedAt?.let(::dayOf)?.ifBlank { null }?.let {
            Text("Reminded $it", style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
        }
        fact?.ifBlank { null }?.let { FactLine(it) }

        if (pending != null) {
            // A queued action stands in for the buttons until it is sent or refused.
            FactLine(if (pending.sent) pending.fact else "${pending.fact} · waiting to send")
            pending.failure?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.warning)
            }
            // Ends the column early, so no Remind or Assign button is offered while an action for
            // this row is outstanding.
            return@Column
        }
        // Someone to remind needs an owner; a pooled item has none, so it can only be assigned.
        val canRemind = kind != Kind.POOL && row.ownerId != null
        // Non-pooled rows can be assigned only when the server gave an assign or reassign target.
        val canAssign = kind == Kind.POOL || row.assignTo != null || row.reassignTo != null
        if (canRemind || canAssign) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (canRemind) AdButton("Remind", onClick = { onRemind(row) }, level = ButtonLevel.SECONDARY)
                if (canAssign) {
                    // An owned row reads "Reassign", an unowned one "Assign". Both go to the same
                    // callback.
                    AdButton(
                        if (row.ownerId == null) "Assign" else "Reassign",
                        onClick = { onAssign(row) },
                        level = ButtonLevel.QUIET,
                    )
                }
            }
        }
    }
}

@Composable
private fun ControlCaption(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = AdTheme.colors.textSecondary,
        modifier = Modifier.padding(horizontal = AdDimens.gutter).padding(top = 20.dp, bottom = 8.dp),
    )
}
