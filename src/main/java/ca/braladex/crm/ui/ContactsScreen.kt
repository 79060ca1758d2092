/*
 * Draws two Compose screens for contacts: a searchable list of rows and the card for one contact.
 * Both screens only draw what ContactsState or ContactCardState holds and report typing, taps and
 * back presses through callbacks, so the caller owns every change of state and feeds it back in.
 * The list chooses between a skeleton, an empty state and the rows from whether rows exist and
 * whether loading is set. The card builds one lazy column from a head, tags, facts, people,
 * history and notes, and adds each section only when its data is present.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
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

import ca.braladex.crm.ContactCardState
import ca.braladex.crm.ContactKind
import ca.braladex.crm.ContactRow
import ca.braladex.crm.ContactsState
import ca.braladex.crm.atMoment
import ca.braladex.crm.data.ContactNoteDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The contacts list behind Dealers, Clients and Nominees. The kind decides
 * the wording; everything else is one implementation.
 */
@Composable
fun ContactsScreen(
    state: ContactsState,
    online: Boolean,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onSearch: (String) -> Unit,
    onOpen: (ContactRow) -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The trail counts the rows that are loaded, so it changes as the search query narrows them.
    SectionScaffold(
        title = state.kind.title,
        tabs = tabs,
        current = current,
        onNavigate = onNavigate,
        onMore = onMore,
        modifier = modifier,
        trail = when {
            // An empty list gets no count at all rather than "0 records"; one row reads "1 record"
            // and twelve read "12 records".
            state.rows.isEmpty() -> ""
            state.rows.size == 1 -> "1 record"
            else -> "${state.rows.size} records"
        },
        notice = notice,
        onNoticeShown = onNoticeShown,
    ) {
        // The offline banner and the error text can both show, stacked in this order above the
        // search field.
        if (!online) OfflineBanner(null)
        state.error?.let {
            Text(
                it,
                color = AdTheme.colors.warning,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 8.dp),
            )
        }

        // The field displays state.query, so typed text appears only once the caller has passed it
        // from onSearch back into the state.
        AdTextField(
            value = state.query,
            onValueChange = onSearch,
            placeholder = state.kind.searchHint,
            leading = { AdIcon(AdIcon.SEARCH, tint = AdTheme.colors.textTertiary) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AdDimens.gutter)
                .padding(bottom = 12.dp),
        )

        ListEdge()

        // Branch order matters: no rows while loading shows the skeleton before the empty state is
        // considered, and rows that exist are shown even while loading is still set.
        when {
            state.rows.isEmpty() && state.loading ->
                RowSkeleton(listOf(0.6f, 0.9f))

            // A query of only spaces counts as no query, so it gets "Nothing here yet" and the
            // kind's explanation rather than the no-match title.
            state.rows.isEmpty() -> EmptyState(
                title = if (state.query.isNotBlank()) "Nothing matches that" else "Nothing here yet",
                body = when (state.kind) {
                    ContactKind.DEALERS -> "Dealers appear as you record offers: the one you buy from becomes a record with its own history."
                    ContactKind.CLIENTS -> "Clients appear as you take requests — the name you type becomes their record."
                    ContactKind.NOMINEES -> "Nominees are the people cars are registered to. They are added at a desk, in the web."
                },
            )

            else -> LazyColumn(
                Modifier.fillMaxSize().imePadding(),
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
                // Rows are keyed by id so they keep their identity as a search reshuffles them;
                // Compose's LazyColumn throws if two rows share an id.
                itemsIndexed(state.rows, key = { _, row -> row.id }) { _, row ->
                    ContactRowView(row, onOpen)
                }
                item("edge") { ListEdge() }
            }
        }
    }
}

/** One contact in the list; the trailing text becomes a warning line when the row is in alarm. */
@Composable
private fun ContactRowView(row: ContactRow, onOpen: (ContactRow) -> Unit) {
    // The trailing text goes to exactly one slot when present: beside the title in a quiet colour,
    // cut to one line, or below it in the danger colour with no line limit when the row is in
    // alarm. With no text, neither slot is filled.
    val says = row.trailing
    ListRow(
        title = row.title,
        subtitle = row.note?.let(::plain),
        trailing = if (says != null && !row.alarm) {
            {
                Text(
                    says,
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        } else null,
        below = if (says != null && row.alarm) {
            {
                Text(
                    says,
                    color = AdTheme.colors.danger,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        } else null,
        onClick = { onOpen(row) },
    )
}

/**
 * A contact card. One screen serves every kind of contact.
 */
@Composable
fun ContactCardScreen(
    state: ContactCardState,
    online: Boolean,
    onBack: () -> Unit,
    onNote: (String) -> Unit,
    onSend: () -> Unit,
    onToggleTag: (String) -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembering the host keeps a snackbar that is still showing across recompositions.
    val snackbars = remember { SnackbarHostState() }
    // The system back gesture and the top bar's back arrow both call the same onBack.
    BackHandler(onBack = onBack)

    // showSnackbar suspends until the snackbar is dismissed or times out, so onNoticeShown runs
    // only after the user has had the message. If notice changes first, the effect is cancelled
    // and the earlier notice is never acknowledged.
    LaunchedEffect(notice) {
        notice?.let {
            snackbars.showSnackbar(it)
            onNoticeShown()
        }
    }

    // The inner padding from the Scaffold goes on the Column so the content clears the top bar.
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            AdTopBar(title = state.kind.title, onBack = onBack, scrolled = true)
        },
        snackbarHost = {
            SnackbarHost(snackbars) { data ->
                Snackbar(
                    snackbarData = data,
                    containerColor = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                )
            }
        },
    ) { inner ->
        Column(Modifier.padding(inner)) {
            if (!online) OfflineBanner(null)
            state.error?.let {
                Text(
                    it,
                    color = AdTheme.colors.warning,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 8.dp),
                )
            }

            // One scroll: the facts, the people, what happened, and then
            // the note at the end.
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .imePadding(),
                contentPadding = PaddingValues(bottom = 40.dp),
            ) {
                // The head is always the first item, even while loading, when the title may still
                // be blank.
                item("head") { ContactCardHead(state) }

                // Exactly one edge closes the head: ContactTags draws its own, and the plain edge
                // is added only when tags are not shown.
                if (state.talkable && state.allTags.isNotEmpty()) {
                    item("tags") { ContactTags(state, onToggleTag) }
                } else {
                    item("head-edge") { ListEdge() }
                }

                // The skeleton sits between the head and whatever sections have already arrived,
                // instead of replacing them.
                if (state.loading) item("loading") { RowSkeleton(listOf(0.35f, 0.7f, 0.5f)) }

                if (state.facts.isNotEmpty()) item("facts") { ContactFacts(state) }

                if (state.people.isNotEmpty()) item("people") { ContactPeople(state) }

                if (state.history.isNotEmpty()) {
                    item("history-head") { ContactHistoryHead(state) }
                    // History items have no key of their own, so Compose tracks them by position.
                    itemsIndexed(state.history) { i, item -> ContactHistoryItem(item, i) }
                    item("history-edge") { ListEdge() }
                }

                // The note field and earlier notes appear only for contacts that can take notes;
                // other kinds skip straight to the footer.
                if (state.talkable) {
                    item("note-field") { ContactNoteField(state, onNote, onSend) }
                    if (state.notes.isNotEmpty()) {
                        item("notes-top") { ListEdge() }
                        // The "note-" prefix keeps note keys apart from the fixed keys such as
                        // "head" and "tags" in the same column.
                        itemsIndexed(
                            state.notes,
                            key = { _, note: ContactNoteDto -> "note-${note.id}" },
                        ) { i, note -> ContactNoteItem(note, i) }
                        item("notes-edge") { ListEdge() }
                    }
                }

                // The footer is always the last item, whatever sections came before it.
                item("where-edited") { ContactWhereEdited(state) }
            }
        }
    }
}

/** A tag that toggles on tap. */
@Composable
private fun TagChip(label: String, on: Boolean, onToggle: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The content colour is paired with the background: the inverse pair when on, and the plain
    // surface pair with an outline when off.
    val ink = if (on) colors.inverseOnSurface else colors.onSurface

    // The whole taller box takes the tap, so a touch just above or below the visible chip still
    // toggles it.
    Box(
        Modifier
            .defaultMinSize(minHeight = AdDimens.touchTarget)
            .tapOnly(onTap = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // A 32dp chip inside the taller touch target.
        Row(
            Modifier
                .requiredHeight(32.dp)
                .background(if (on) colors.inverseSurface else colors.surfaceContainerLowest)
                .then(
                    if (on) Modifier else Modifier.border(AdDimens.hairline, colors.outline),
                )
                .padding(start = 8.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows the result of the state, a check when on and a plus when off.
            AdIcon(if (on) AdIcon.CHECK else AdIcon.PLUS, size = 16.dp, tint = ink)
            Text(
                label,
                color = ink,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

/** Who the card is about: an initial, the name and the line under it. */
@Composable
private fun ContactCardHead(state: ContactCardState) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = AdDimens.gutter)
            .padding(top = 4.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(AdDimens.brandMark).background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // A blank title gives an empty initial while the card loads; a title such as "acme"
            // gives "A".
            Text(state.title.take(1).uppercase(), style = MaterialTheme.typography.labelLarge)
        }
        Column(Modifier.weight(1f)) {
            // While the card loads the name may not be known yet.
            Text(state.title.ifBlank { "…" }, style = MaterialTheme.typography.headlineSmall)
            // A blank subtitle is treated like a missing one, so no empty line is drawn.
            state.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * The tags this kind of contact can carry, each toggled with a tap; the row closes the head with
 * its own edge.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ContactTags(state: ContactCardState, onToggleTag: (String) -> Unit) {
    // A tag with no kinds listed applies to every kind.
    val tags = state.allTags.filter { it.appliesTo.isEmpty() || state.kind.slug in it.appliesTo }
    // The tags and their closing edge share one surface background, so the head and the tags read
    // as a single block.
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
        FlowRow(
            Modifier.padding(horizontal = AdDimens.gutter).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is on when its key is in state.tags; the tap only reports the key, and the
            // chip changes only when the caller updates state.tags.
            tags.forEach { tag ->
                TagChip(tag.label, tag.key in state.tags) { onToggleTag(tag.key) }
            }
        }
        ListEdge()
    }
}

/** The contact's facts as label and value rows. */
@Composable
private fun ContactFacts(state: ContactCardState) {
    SectionCaption("Details")
    SectionBlock {
        // Each fact is a pair of label and value; a divider goes before every row but the first,
        // so three facts get two dividers.
        state.facts.forEachIndexed { i, (label, value) ->
            if (i > 0) RowDivider()
            KeyValueRow(label, value)
        }
    }
}

/** The people at this contact, one line each. */
@Composable
private fun ContactPeople(state: ContactCardState) {
    SectionCaption("People")
    SectionBlock {
        state.people.forEachIndexed { i, person ->
            if (i > 0) RowDivider()
            // Each person's line is at least 48dp tall, whatever the length of the text.
            Text(
                person,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            )
        }
    }
}

/** Heads what happened with this contact; the items follow and an edge closes them. */
@Composable
private fun ContactHistoryHead(state: ContactCardState) {
    Spacer(Modifier.height(12.dp))
    Row(
        Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("What happened", style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
        // The count agrees in number with its noun: 1 gives "1 event" and 3 give "3 events".
        Text(
            "${state.history.size} ${if (state.history.size == 1) "event" else "events"}",
            color = AdTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    ListEdge()
}

/**
 * One event: what happened, then when. A stamp that does not read as a moment is shown as it
 * came.
 */
@Composable
private fun ContactHistoryItem(item: Pair<String, String>, i: Int) =
    ContactLine(item.first, if (item.second.isBlank()) "" else atMoment(item.second).ifBlank { item.second }, i)

/** A line of the card's history or notes: the text, then a quieter line under it when there is one. */
@Composable
private fun ContactLine(text: String, meta: String, i: Int) {
    // i is the item's place in its own list, so the first history item and the first note each
    // start without a divider.
    if (i > 0) RowDivider()
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(text, style = MaterialTheme.typography.bodyMedium)
        // A blank meta line is left out entirely, so the item does not gain an empty row of
        // spacing.
        if (meta.isNotBlank()) {
            Text(meta, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Where a note is written; a blank note cannot be sent. */
@Composable
private fun ContactNoteField(state: ContactCardState, onNote: (String) -> Unit, onSend: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AdDimens.gutter)
            .padding(top = 20.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Notes", style = MaterialTheme.typography.labelLarge)
        // The field shows state.saying, and every edit goes to onNote, so the text lives in the
        // caller's state.
        AdTextField(
            value = state.saying,
            onValueChange = onNote,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Write a note about ${state.title.ifBlank { "this contact" }}",
            singleLine = false,
            minLines = 2,
        )
        // The button stays disabled while the note is empty or only spaces. onSend takes no text,
        // so the caller sends what it already holds in state.saying.
        AdButton("Add the note", onClick = onSend, level = ButtonLevel.SECONDARY, enabled = state.saying.isNotBlank())
    }
}

/** One earlier note: the text, then who wrote it and when. */
@Composable
private fun ContactNoteItem(note: ContactNoteDto, i: Int) =
    ContactLine(note.body, listOfNotNull(note.author.ifBlank { null }, atMoment(note.`when`).ifBlank { null }).joinToString(" · "), i)

/** Says where the record itself is changed: the phone adds notes and tags only. */
@Composable
private fun ContactWhereEdited(state: ContactCardState) {
    // Contacts that take notes are told that notes and tags go to the record; every other kind is
    // named by its title and pointed to the web.
    Text(
        if (state.talkable) {
            "Names, addresses and people are edited at a desk, in the web. Notes and tags added here go straight to the record."
        } else {
            "${state.kind.title} are edited at a desk, in the web."
        },
        color = AdTheme.colors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 20.dp),
    )
}
