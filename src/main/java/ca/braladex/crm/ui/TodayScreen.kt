/*
 * Renders the Today tab: a counts line, an offline or catching-up banner, and the task feed as a
 * pull-to-refresh list. TodayScreen merges the feed's overdue, today and later rows, drops hidden
 * ids, and groups consecutive rows of equal title with byAction. TaskList then wraps each row in
 * SwipeToDone and TaskRow, which look up the row's queued action to choose its labels, tap target
 * and trailing status. One snackbar host serves both the undo prompt for a pending Done and plain
 * notices. The local `finding` state holds the find request whose FindSheet is open, and each
 * sheet button clears it before calling back out.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.DoneToday
import ca.braladex.crm.PendingAction
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.TaskDto
import ca.braladex.crm.data.TodayDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Today: the counts line, the offline or catching-up banner, and the task list grouped
 * by action, with pull to refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(
    feed: TodayDto?,
    person: String,
    loading: Boolean,
    error: String?,
    hidden: Set<String>,
    doneToday: List<DoneToday>,
    pending: PendingAction?,
    notice: String?,
    online: Boolean,
    staleAt: Long?,
    queued: List<QueuedAction>,
    sending: Pair<Int, Int>?,
    canRecordStock: Boolean,
    canSayNoMatch: Boolean,
    starting: Boolean,
    onRefresh: () -> Unit,
    onDone: (TaskDto) -> Unit,
    onAction: (TaskDto) -> Unit,
    onNoMatch: (TaskDto) -> Unit,
    onRecordStock: () -> Unit,
    onUndo: () -> Unit,
    onCommit: () -> Unit,
    onNoticeShown: () -> Unit,
    onDismissFailure: (String) -> Unit,
    modifier: Modifier = Modifier,
    tabs: List<Section> = emptyList(),
    current: Section = Section.TODAY,
    onNavigate: (Section) -> Unit = {},
    onMore: () -> Unit = {},
) {
    // Remembered so the host survives recomposition, since both launched effects below post to
    // this same host.
    val snackbars = remember { SnackbarHostState() }
    // Only a Done offers undo; the key restarts the wait when a newer action replaces it.
    LaunchedEffect(pending) {
        // A null pending action or any kind other than DONE ends the effect at once, so nothing is
        // posted for it.
        val action = pending?.takeIf { it.kind == PendingAction.Kind.DONE } ?: return@LaunchedEffect
        showUndo(snackbars, action, onUndo, onCommit)
    }
    // Keyed on the text, so setting the same string twice in a row does not relaunch. showSnackbar
    // suspends until the snackbar is dismissed or times out, so onNoticeShown runs only then; a
    // newer notice cancels this effect before that call.
    LaunchedEffect(notice) {
        notice?.let {
            snackbars.showSnackbar(it)
            onNoticeShown()
        }
    }
    val background = MaterialTheme.colorScheme.background
    Scaffold(
        modifier = modifier,
        topBar = {
            AdTopBar(
                title = "Today",
                actions = {
                    TopBarActions(
                        canStock = canRecordStock,
                        starting = starting,
                        online = online,
                        onStock = onRecordStock,
                    )
                },
            )
        },
        bottomBar = {
            AdBottomBar(sections = tabs, current = current, onSelect = onNavigate, onMore = onMore)
        },
        snackbarHost = { SnackbarHost(snackbars) },
        containerColor = background,
    ) { inner ->
        Column(Modifier.padding(inner)) {
            // The queued list is passed only so the counts line can add how many actions are still
            // unsent.
            CountsLine(feed, loading, error, queued)
            ListEdge()
            // Offline outranks catching-up.
            if (!online) {
                OfflineBanner(staleAt)
            } else {
                // A null pair means no upload is in progress, so no banner is drawn.
                sending?.let { (done, totalAtStart) ->
                    CatchingUpBanner(done, totalAtStart)
                }
            }
            // Order is overdue, then today, then later, and each row keeps its bucket as its Due.
            // A null feed yields an empty list, and ids in hidden drop out, which is how a row
            // marked done disappears.
            val listed = listOf(
                Due.OVERDUE to (feed?.overdue ?: emptyList()),
                Due.TODAY to (feed?.today ?: emptyList()),
                Due.LATER to (feed?.later ?: emptyList()),
            ).flatMap { (due, rows) ->
                rows.filterNot { it.id in hidden }.map { Listed(it, due) }
            }
            // Grouping runs over the merged list, so a title that ends the overdue rows and starts
            // the today rows forms a single group.
            val groups = byAction(listed)
            // Largest standing days among overdue rows, or 0 when none are overdue. With overdue
            // rows standing 3, 7 and 7, oldest is 7 and both rows at 7 get the top flag; a
            // non-overdue row is never flagged, even at 0.
            val oldest = listed.filter { it.task.overdue }.maxOfOrNull { it.task.standingDays } ?: 0
            // Non-null while the find sheet is open; remembered so the choice survives
            // recomposition.
            var finding by remember { mutableStateOf<TaskDto?>(null) }
            val refreshState = rememberPullToRefreshState()
            // The spinner shows only for a reload over an existing feed; the first load instead
            // shows FirstRun and the "Getting your deals" text.
            PullToRefreshBox(
                isRefreshing = loading && feed != null,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
                state = refreshState,
                indicator = {
                    PullToRefreshDefaults.Indicator(
                        state = refreshState,
                        isRefreshing = loading && feed != null,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                },
                content = {
            when {
                // Nothing cached yet: placeholder rows until the first feed arrives.
                feed == null -> FirstRun()

                else -> TaskList(
                    groups = groups,
                    oldest = oldest,
                    doneToday = doneToday,
                    queued = queued,
                    online = online,
                    onDone = onDone,
                    // Find requests that may have no match open the find sheet first.
                    onOpen = { task ->
                        if (saysNoMatch(task, canSayNoMatch)) finding = task else onAction(task)
                    },
                    onDismissFailure = onDismissFailure,
                )
            }
                },
            )
            // Drawn after the list so the sheet sits over it; every exit path sets finding back to
            // null first.
            finding?.let { task ->
                FindSheet(
                    task = task,
                    online = online,
                    onOffer = {
                        finding = null
                        onAction(task)
                    },
                    onNoMatch = {
                        finding = null
                        onNoMatch(task)
                    },
                    onDismiss = { finding = null },
                )
            }
        }
    }
}

/** Placeholder rows shown on a phone that has no cached feed yet. */
@Composable
private fun FirstRun() {
    Column(Modifier.fillMaxSize()) {
        Text(
            "First time on this phone, so there is nothing cached yet.",
            modifier = Modifier.padding(horizontal = AdDimens.gutter)
                .padding(top = 16.dp, bottom = 12.dp),
            color = AdTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Three skeleton rows, each separated by a hairline spacer, fill the list area until a
        // feed exists.
        RowSkeleton(listOf(0.62f, 0.34f, 0.8f))
        Spacer(Modifier.height(AdDimens.hairline))
        RowSkeleton(listOf(0.48f, 0.3f, 0.66f))
        Spacer(Modifier.height(AdDimens.hairline))
        RowSkeleton(listOf(0.56f, 0.26f, 0.72f))
    }
}

/** Groups consecutive tasks that share a title; the key carries the group's position,
 *  so equal titles further down stay separate groups. */
private fun byAction(tasks: List<Listed>): List<ActionGroup> {
    // Example: titles A, A, B, A give three groups with keys "0:A" holding two rows, "1:B" and
    // "2:A". The index prefix keeps keys unique when a title reappears later.
    val groups = mutableListOf<ActionGroup>()
    for (row in tasks) {
        val last = groups.lastOrNull()
        if (last == null || last.title != row.task.title) {
            groups += ActionGroup(
                key = "${groups.size}:${row.task.title}",
                title = row.task.title,
                rows = listOf(row),
            )
        } else {
            // The last group is replaced by a copy with the row appended, leaving the earlier
            // groups untouched.
            groups[groups.lastIndex] = last.copy(rows = last.rows + row)
        }
    }
    return groups
}

@Composable
private fun CountsLine(
    feed: TodayDto?,
    loading: Boolean,
    error: String?,
    queued: List<QueuedAction>,
) {
    // The summary text and any error stack vertically inside the page gutter.
    Column(Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter)) {
        val counts = feed?.counts
        // The minimum height keeps the line from collapsing while its text changes between states.
        Box(Modifier.defaultMinSize(minHeight = 36.dp), contentAlignment = Alignment.CenterStart) {
            Text(
                text = when {
                    // The first matching branch wins: loading with no feed, then no counts, then
                    // an empty total, then the joined parts.
                    loading && feed == null -> "Getting your deals"
                    counts == null -> "\u2014"
                    // Example: total 5, overdue 2, unassigned 0 and one unsent queued action give
                    // "5 tasks · 2 overdue · 1 queued". The queued part appears only in this last
                    // branch.
                    counts.total == 0 -> "Nothing waiting on you"
                    else -> listOfNotNull(
                        "${counts.total} ${if (counts.total == 1) "task" else "tasks"}",
                        if (counts.overdue > 0) "${counts.overdue} overdue" else null,
                        if (counts.unassigned > 0) "${counts.unassigned} from a shared queue" else null,
                        queued.count { !it.sent }.takeIf { it > 0 }?.let { "$it queued" },
                    ).joinToString(" \u00b7 ")
                },
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The error shows under the summary in every state, including over a cached feed.
        error?.let {
            Text(
                text = it,
                color = AdTheme.colors.warning,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }
}

@Composable
private fun TaskList(
    groups: List<ActionGroup>,
    oldest: Int,
    doneToday: List<DoneToday>,
    queued: List<QueuedAction>,
    online: Boolean,
    onDone: (TaskDto) -> Unit,
    onOpen: (TaskDto) -> Unit,
    onDismissFailure: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        for (group in groups) {
            // The prefixes "group-", "task-" and "done-" keep the three kinds of keys apart. Task
            // ids must still be unique across all buckets, because LazyColumn rejects duplicate
            // keys.
            item(key = "group-${group.key}") { GroupHeader(group.title) }
            items(group.rows, key = { "task-${it.task.id}" }) { row ->
                val pending = queued.find { it.taskId == row.task.id }
                // Swiping is off while an action for the task is queued, sent or failed.
                SwipeToDone(enabled = pending == null, onDone = { onDone(row.task) }) {
                    TaskRow(
                        task = row.task,
                        pending = pending,
                        due = row.due,
                        top = row.task.overdue && row.task.standingDays == oldest,
                        online = online,
                        onOpen = onOpen,
                        onDismissFailure = onDismissFailure,
                    )
                }
            }
        }
        // Finished rows come after every open group, under their own header.
        if (doneToday.isNotEmpty()) {
            item(key = "group-done") { GroupHeader("Done today") }
            items(doneToday, key = { "done-${it.rowId}" }) { done -> DoneRow(done) }
        }
    }
}

/**
 * A swipe from the start marks the task done: [onDone] hides the row behind the undo snackbar.
 * The box then settles again, as the list keeps its state for the row that undo brings back.
 */
@Composable
private fun SwipeToDone(enabled: Boolean, onDone: () -> Unit, content: @Composable () -> Unit) {
    // Each row has its own swipe state, so a swipe on one row leaves the others alone.
    val swipe = rememberSwipeToDismissBoxState()
    // Keyed on the box's current value, so the effect restarts each time the swipe settles
    // somewhere new.
    LaunchedEffect(swipe.currentValue) {
        if (swipe.currentValue == SwipeToDismissBoxValue.StartToEnd) {
            // onDone runs before the snap back to Settled, so the row hides first. The reset means
            // a row brought back by undo is not still shown dismissed.
            onDone()
            swipe.snapTo(SwipeToDismissBoxValue.Settled)
        }
    }
    SwipeToDismissBox(
        state = swipe,
        enableDismissFromStartToEnd = enabled,
        enableDismissFromEndToStart = false,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().background(AdTheme.colors.successContainer).padding(horizontal = AdDimens.gutter),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The label sits at the start edge, the side the swipe reveals.
                Text(SwipeAction.DONE.label, color = AdTheme.colors.success, style = MaterialTheme.typography.labelLarge)
            }
        },
    ) { content() }
}

@Composable
private fun TaskRow(
    task: TaskDto,
    pending: QueuedAction?,
    due: Due,
    top: Boolean,
    online: Boolean,
    onOpen: (TaskDto) -> Unit,
    onDismissFailure: (String) -> Unit,
) {
    // Offline, a row stays usable only if fixesFactRow accepts its task.
    val reachable = online || fixesFactRow(task)
    // Precedence: a queued action hides any date, then overdue days, then the today bucket, then a
    // parsed due date. A dueAt that fails to parse gives no label.
    val lateBy = when {
        pending != null -> null
        task.overdue -> lateLabel(task.standingDays)
        due == Due.TODAY -> "Due today"
        else -> task.dueAt?.let { dueLabel(it) }
    }
    // The vehicle text is used as both the avatar and the title.
    ListRow(
        avatar = task.vehicle,
        title = task.vehicle,
        subtitle = subWithLate(
            listOfNotNull(
                task.reference,
                "needs connection".takeIf { !reachable && pending == null },
            ),
            lateBy,
            top,
        ),
        onClick = when {
            // Rows with a queued action, and unreachable rows, get no tap handler at all.
            pending != null -> null
            !reachable -> null
            else -> ({ onOpen(task) })
        },
        trailing = when {
            // Trailing precedence: a failure shows "Try again", then "Sent", then "Queued", and
            // with nothing queued the progress count, for example "2/5". The button passes the
            // queued action's id, not the task id.
            pending?.failure != null -> ({
                AdButton(
                    label = "Try again",
                    onClick = { onDismissFailure(pending.id) },
                    level = ButtonLevel.QUIET,
                )
            })
            pending?.sent == true -> ({
                Text(
                    "Sent",
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            })
            pending != null -> ({
                Text(
                    "Queued",
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            })
            task.progress != null -> ({
                Text(
                    "${task.progress.filled}/${task.progress.total}",
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            })
            else -> null
        },
        below = when {
            // Below the row: the failure text in warning colour, otherwise the queued fact.
            pending?.failure != null -> ({
                Text(
                    pending.failure,
                    color = AdTheme.colors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            })
            // " · waiting to send" is appended to the fact until it is sent.
            pending != null -> ({ FactLine(if (pending.sent) pending.fact else "${pending.fact} · waiting to send") })
            else -> null
        },
    )
}

@Composable
private fun FindSheet(
    task: TaskDto,
    online: Boolean,
    onOffer: () -> Unit,
    onNoMatch: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Blank parts are dropped before joining, so an empty reference leaves just the title with no
    // stray separator.
    AdSheet(
        title = task.vehicle,
        subtitle = plain(listOf(task.title, task.reference).filter(String::isNotBlank).joinToString(" · ")),
        onDismiss = onDismiss,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter)
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Offline the offer is disabled and says why.
            AdButton(
                label = if (online) "Add offer" else "Add offer · needs connection",
                onClick = onOffer,
                modifier = Modifier.fillMaxWidth(),
                level = ButtonLevel.PRIMARY,
                enabled = online,
            )
            // Unlike the offer button, this one receives no online-dependent enabled flag.
            AdButton(
                label = "No match",
                onClick = onNoMatch,
                modifier = Modifier.fillMaxWidth(),
                level = ButtonLevel.SECONDARY,
            )
        }
    }
}

/** Whether a tap on [task] may end in "no match": only find requests, and only for those allowed to say it. */
private fun saysNoMatch(task: TaskDto, canSayNoMatch: Boolean): Boolean =
    canSayNoMatch && task.entity == "request_item" && task.title.startsWith("Find")

/** Deals, rows with progress and handovers with an assignee stay reachable offline. */
private fun fixesFactRow(task: TaskDto): Boolean =
    task.entity == "deal" || task.progress != null || task.handover?.assignTo != null

/** Days late, with "1 day" singular; zero reads as one. */
private fun lateLabel(days: Int): String = when (days) {
    // Zero and one both read "1 day late"; 5 reads "5 days late".
    0, 1 -> "1 day late"; else -> "$days days late"
}

/** "Due 4 Mar" in the device's zone, or null when the timestamp does not parse. */
private fun dueLabel(dueAt: String): String? = runCatching {
    // Instant.parse accepts only an ISO-8601 instant with an offset; anything else throws, and
    // runCatching turns that into null. The day comes from the phone's zone, so one instant can
    // show different days in different zones. Month names are always short English forms, whatever
    // the device locale.
    val day = Instant.parse(dueAt).atZone(ZoneId.systemDefault()).toLocalDate()
    "Due ${day.dayOfMonth} ${day.month.getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH)}"
}.getOrNull()
