/*
 * Draws three Compose screens for managing accounts: a list of people, one person's card where
 * their rights and department are edited, and a form that creates a new account. Every screen
 * reads from state it is handed (PeopleState, PersonCardState, NewPersonDraft) and sends each edit
 * back out through a callback, so nothing here changes that state itself. The shared PeopleState
 * carries the departments, roles, rights catalogue and groups that all three screens look up by
 * key. Each screen checks the online flag: offline, it shows a banner and turns off its save or
 * create action, because nothing is queued.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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

import ca.braladex.crm.NewPersonDraft
import ca.braladex.crm.PeopleState
import ca.braladex.crm.PersonCardState
import ca.braladex.crm.data.CatalogueItemDto
import ca.braladex.crm.data.PersonDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Stands in for "no department" in the picker, whose options need a string key; the pick is turned
 * back into null. It must not equal a real department key, or choosing that department would be
 * read as choosing none.
 */
private const val NO_DEPARTMENT = "__none__"

/**
 * Shows the accounts inside the section scaffold, with any departments from state.headless listed
 * first. Opening a row or adding a person is handed to the caller.
 */
@Composable
fun PeopleScreen(
    state: PeopleState,
    online: Boolean,
    tabs: List<Section>,
    current: Section,
    onNavigate: (Section) -> Unit,
    onMore: () -> Unit,
    onOpen: (PersonDto) -> Unit,
    onAdd: () -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Adding is allowed only when online and not loading, since an account is created on the
    // server.
    SectionScaffold(
        title = "People and rights",
        tabs = tabs,
        current = current,
        onNavigate = onNavigate,
        onMore = onMore,
        modifier = modifier,
        actions = {
            TopBarAction("Add a person", onClick = onAdd, primary = true, enabled = online && !state.loading)
        },
        notice = notice,
        onNoticeShown = onNoticeShown,
    ) {
        // The banner sits above the list but does not hide it: the people already loaded stay
        // readable offline.
        if (!online) {
            OfflineBanner(
                staleAt = null,
                instead = "No connection. Rights are set on the server and answer back — this screen needs signal.",
            )
        }
        // A load error is shown as a warning line above whatever list is already there, not in its
        // place.
        state.error?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.warning,
            )
        }
        // With no people, a skeleton row stands in only while loading; once loading ends with an
        // empty list, nothing is drawn below the banner and error.
        if (state.people.isEmpty()) {
            if (state.loading) {
                ListEdge()
                RowSkeleton(listOf(0.40f, 0.70f))
                ListEdge()
            }
            // Leaves the content lambda early so the empty LazyColumn is never built.
            return@SectionScaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            // The "headless-" prefix keeps these keys apart from person ids in the same
            // LazyColumn, where a repeated key makes Compose throw.
            items(state.headless, key = { "headless-${it.key}" }) { department ->
                HeadlessRow(department)
            }
            item(key = "top") { TopRule() }
            // Rows are keyed by person.id, so each id must be unique in the list; the key keeps a
            // row's state with the right person when the list changes.
            itemsIndexed(state.people, key = { _, person -> person.id }) { _, person ->
                PersonRow(person, state, onOpen)
            }
            item(key = "edge") { ListEdge() }
            item(key = "rule") { RuleItem() }
        }
    }
}

/** One account in the list: its department, whether it heads it and how many rights it holds. */
@Composable
private fun PersonRow(person: PersonDto, view: PeopleState, onOpen: (PersonDto) -> Unit) {
    // An active account gets no trailing slot at all; only inactive ones carry the label.
    ListRow(
        title = person.name,
        subtitle = plain(standing(person, view)),
        leading = { Initial(person.name) },
        trailing = if (person.isActive) null else {
            { InactiveLabel() }
        },
        onClick = { onOpen(person) },
    )
}

/**
 * Builds the row subtitle from the saved permissions, not from any edit in progress. For a head of
 * a department labelled "Sales" with 3 rights from a catalogue of 12 it gives "Sales · head · 3 of
 * 12 rights"; a null or unknown department reads "No department" and the head part is dropped when
 * false.
 */
private fun standing(person: PersonDto, view: PeopleState): String =
    listOfNotNull(
        view.departments.firstOrNull { it.key == person.department }?.label ?: "No department",
        if (person.isDepartmentHead) "head" else null,
        "${person.permissions.size} of ${view.catalogue.size} rights",
    ).joinToString(" · ")

/** Square badge with the first letter of the name. */
@Composable
private fun Initial(name: String) {
    Box(
        modifier = Modifier.size(40.dp).background(AdTheme.colors.textSecondary),
        contentAlignment = Alignment.Center,
    ) {
        // Trims first so leading spaces don't give an empty badge; a blank name still shows no
        // letter.
        Text(
            name.trim().take(1).uppercase(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
        )
    }
}

/**
 * One account and the rights it carries: who they are, their department and
 * whether they head it, the rights grouped the way the catalogue groups them,
 * and, on someone else's card, the switch. Nothing here is queued: saving
 * needs a connection.
 */
@Composable
fun PersonCardScreen(
    card: PersonCardState,
    view: PeopleState,
    person: PersonDto?,
    isSelf: Boolean,
    online: Boolean,
    onBack: () -> Unit,
    onToggle: (String) -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onDepartment: (String?, Boolean) -> Unit,
    onSwitch: (Boolean) -> Unit,
    notice: String?,
    onNoticeShown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same host state lives across recompositions.
    val snackbar = remember { SnackbarHostState() }
    // Sends system back through onBack, the same path as the top bar's back arrow.
    BackHandler(onBack = onBack)
    // Keyed on notice: showSnackbar suspends until the message leaves, then onNoticeShown clears
    // it. If notice changes first, this run is cancelled and onNoticeShown is not called for the
    // old text.
    LaunchedEffect(notice) {
        notice?.let { text ->
            snackbar.showSnackbar(text)
            onNoticeShown()
        }
    }
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            AdTopBar(
                title = "People and rights",
                onBack = onBack,
                scrolled = true,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) { Snackbar(it) } },
        bottomBar = {
            if (person != null) {
                // The save bar only exists when there is a person to save for.
                RightsBar(card, person, isSelf, online, onSave, onDiscard)
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
            verticalArrangement = Arrangement.Top,
        ) {
            if (!online) {
                OfflineBanner(staleAt = null, instead = "No connection. Nothing here is queued — it needs signal.")
            }
            // The person may be missing from the latest list; the card then says so and stops
            // before building the rights list.
            if (person == null) {
                EmptyState(
                    title = "This account is gone",
                    body = "It was not in the last answer from the server. Go back and open the list again.",
                )
                return@Column
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                item(key = "who") { WhoCard(card, person, view, isSelf) }
                item(key = "department") { DepartmentPicker(view, person, onDepartment) }
                item(key = "head") { HeadToggle(person, card, online, onDepartment) }
                // Groups appear in view.groups order; a right whose group is not in that list is
                // never shown on the card.
                for (group in view.groups) {
                    val rights = view.catalogue.filter { it.group == group }
                    // Skipping empty groups avoids a header with no rights under it.
                    if (rights.isEmpty()) continue
                    // Right keys share one LazyColumn with every group, so each spec.key must be
                    // unique across the whole catalogue, not just within its group.
                    item(key = "group-$group") { GroupHeader(group, rights, card) }
                    itemsIndexed(rights, key = { _, spec -> "right-${spec.key}" }) { _, spec ->
                        RightRow(spec, card, onToggle)
                    }
                    item(key = "group-edge-$group") { GroupEdge() }
                }
                item(key = "rule") { RuleItem() }
                // No switch on your own card.
                if (!isSelf) item(key = "switch") { SwitchRow(person, onSwitch, card, online) }
            }
        }
    }
}

/** Save bar for a person's rights: counts the changes against the saved rights
 *  and, on your own card, warns that taking a right away takes it from you. */
@Composable
private fun RightsBar(
    card: PersonCardState,
    person: PersonDto,
    isSelf: Boolean,
    online: Boolean,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Counts changes as the two one-way differences. With saved {a, b, c} and picked {b, c, d, e}:
    // d and e are added (2), a is removed (1), so 3 changes.
    val saved = person.permissions.toSet()
    val changed = (card.picked - saved).size + (saved - card.picked).size
    ActionBar {
        // A problem from the card outranks everything; then offline, then nothing changed, then
        // the warning that is only given on your own card.
        val status = card.problem ?: when {
            !online -> "No connection — rights are not queued, saving needs signal."
            !card.dirty -> "Nothing changed yet."
            isSelf -> "${changes(changed)} not saved. These are your own rights — taking one away takes it away from you."
            else -> "${changes(changed)} not saved."
        }
        Text(
            status,
            style = MaterialTheme.typography.bodySmall,
            color = if (card.problem != null) AdTheme.colors.warning else AdTheme.colors.textSecondary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Discard appears only with unsaved edits and is disabled while a save is running.
            if (card.dirty) {
                AdButton("Discard", onClick = onDiscard, level = ButtonLevel.SECONDARY, enabled = !card.saving)
            }
            // Save needs changes, a connection and no save already running; "Saving…" shows only
            // while a save of real changes is under way.
            AdButton(
                if (card.saving && card.dirty) "Saving…" else "Save",
                onClick = onSave,
                level = ButtonLevel.PRIMARY,
                enabled = card.dirty && !card.saving && online,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Only exactly one is singular, so 0 reads "0 changes".
 */
private fun changes(count: Int): String = if (count == 1) "1 change" else "$count changes"

/** Names what the draft still lacks before it can be created. */
private fun missing(draft: NewPersonDraft): String =
    listOfNotNull(
        "a name".takeIf { draft.name.isBlank() },
        "an email".takeIf { "@" !in draft.email.trim() },
        "a password of at least ${NewPersonDraft.MIN_PASSWORD} characters".takeIf { draft.password.length < NewPersonDraft.MIN_PASSWORD },
        "what they do".takeIf { draft.role.isBlank() },
    ).joinToString(", ")

/**
 * Create one account on the server: name, email, password, role and, where the
 * role takes them, capabilities. Once it is made, the sign-in details are shown
 * in place of the form.
 */
@Composable
fun NewPersonScreen(
    draft: NewPersonDraft,
    view: PeopleState,
    online: Boolean,
    onName: (String) -> Unit,
    onEmail: (String) -> Unit,
    onPassword: (String) -> Unit,
    onRole: (String) -> Unit,
    onCapability: (String) -> Unit,
    onCreate: () -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Once the account exists, made is non-null and the form is swapped for its sign-in details.
    val made = draft.made
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            AdTopBar(
                title = if (made == null) "New account" else "Account created",
                onBack = onBack,
                close = true,
                scrolled = true,
            )
        },
        bottomBar = {
            ActionBar {
                // The bar swaps between the create action and Done, following made.
                NewPersonActions(made, onDone, draft, online, onCreate)
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
            verticalArrangement = Arrangement.Top,
        ) {
            if (!online) {
                OfflineBanner(
                    staleAt = null,
                    instead = "No connection. An account is created on the server — this one cannot wait for signal.",
                )
            }
            // After creation only the credentials and the note are shown; returning skips the form
            // so it cannot be sent again.
            if (made != null) {
                SectionCaption("What they sign in with")
                SectionBlock { CredentialsBlock(made) }
                Text(
                    "This is the only time the password is shown — it is stored hashed and cannot be read " +
                        "back. Tell it to them and have them change it. Their starting rights come from the " +
                        "role; adjust them on their card.",
                    modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = AdTheme.colors.textSecondary,
                )
                return@Column
            }
            // imePadding lifts the fields above the on-screen keyboard while typing.
            LazyColumn(
                modifier = Modifier.fillMaxSize().imePadding(),
                contentPadding = PaddingValues(top = 16.dp, bottom = 24.dp),
            ) {
                item(key = "name") { NameField(draft, onName) }
                item(key = "email") { EmailField(draft, onEmail) }
                item(key = "password") { PasswordField(draft, onPassword) }
                item(key = "role") { RoleField(view, draft, onRole) }
                // The capabilities field appears only when the chosen role is in view.roles, takes
                // capabilities and there are capabilities to offer; a blank or unknown role shows
                // none.
                val role = view.roles.firstOrNull { it.key == draft.role }
                if (role != null && role.takesCapabilities && view.capabilities.isNotEmpty()) {
                    item(key = "capabilities") { CapabilitiesField(view, draft, onCapability) }
                }
            }
        }
    }
}

/** The department a role belongs to, or null when the role is not in the list. */
private fun departmentFor(view: PeopleState, role: String): String? =
    view.roles.firstOrNull { it.key == role }?.department

/** Who the card is about: initial, name, email, where they sit and how many rights are picked now. */
@Composable
private fun WhoCard(card: PersonCardState, person: PersonDto, view: PeopleState, isSelf: Boolean) {
    // The count line below follows card.picked, unlike the list row, which counts the saved
    // permissions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = AdDimens.gutter, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Initial(person.name)
        Column(Modifier.weight(1f)) {
            Text(
                if (isSelf) "${person.name} (you)" else person.name,
                style = MaterialTheme.typography.titleMedium,
            )
            // A blank email is left out rather than shown as an empty line.
            if (person.email.isNotBlank()) {
                Text(person.email, style = MaterialTheme.typography.bodyMedium, color = AdTheme.colors.textSecondary)
            }
            // The count follows the picked set, so it moves as rights are ticked before saving.
            Text(
                listOfNotNull(
                    view.departments.firstOrNull { it.key == person.department }?.label ?: "No department",
                    if (person.isDepartmentHead) "head" else null,
                    "${card.picked.size} of ${view.catalogue.size} rights",
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
        // Inactive accounts carry the label at the end of the row.
        if (!person.isActive) InactiveLabel()
    }
}

/**
 * The person's department, or none. Moving them saves at once and drops the head mark: heading
 * one department does not make them head of the next.
 */
@Composable
private fun DepartmentPicker(view: PeopleState, person: PersonDto, onDepartment: (String?, Boolean) -> Unit) {
    // Departments are listed in state order, then the no-department option last. A null department
    // is shown as that option, and picking it sends null. Picking the department they already have
    // sends nothing; any other pick calls onDepartment with false as the second argument.
    ChoiceField(
        label = "Department",
        options = view.departments.map { CatalogueItemDto(it.key, it.label) } +
            CatalogueItemDto(NO_DEPARTMENT, "No department"),
        chosen = person.department ?: NO_DEPARTMENT,
        onPick = { key ->
            val department = key.takeIf { it != NO_DEPARTMENT }
            if (department != person.department) onDepartment(department, false)
        },
        modifier = Modifier.padding(top = 16.dp),
    )
}

/** What the new person does: one role, with the department it seats them in. */
@Composable
private fun RoleField(view: PeopleState, draft: NewPersonDraft, onRole: (String) -> Unit) {
    // One choice row per role; the caption is flagged while no role is picked.
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Box(Modifier.padding(horizontal = AdDimens.gutter).padding(bottom = 6.dp)) {
            FieldCaption("What they do", draft.role.isBlank())
        }
        view.roles.forEach { role ->
            ChoiceRow(role.label, role.key == draft.role, { onRole(role.key) })
        }
        // The role's department key is shown by its label, or by the raw key when the department
        // is not in the list. A role with key "rep" seated in "sales", with no "sales" department
        // loaded, gives "Seats them in sales."; an unknown role or one with no department shows no
        // line.
        val department = departmentFor(view, draft.role)?.let { key -> view.departments.firstOrNull { it.key == key }?.label ?: key }
        if (department != null) {
            Text(
                "Seats them in $department.",
                modifier = Modifier.padding(horizontal = AdDimens.gutter).padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
    }
}

/**
 * The new-account bar: why it cannot be created yet and the create action, or, once made, the
 * way back to the list.
 */
@Composable
private fun NewPersonActions(
    made: Pair<String, String>?,
    onDone: () -> Unit,
    draft: NewPersonDraft,
    online: Boolean,
    onCreate: () -> Unit,
) {
    // Once made, Done is the only action and the create status is not shown.
    if (made != null) {
        AdButton("Done", onClick = onDone, level = ButtonLevel.PRIMARY, modifier = Modifier.fillMaxWidth())
        return
    }
    // A problem from the server outranks the rest; offline is named before what is missing.
    val status = draft.problem ?: when {
        // Offline is named before what is missing, so an incomplete form read offline only
        // mentions the connection.
        !online -> "No connection — an account is only made on the server."
        !draft.ready -> "Still needs ${missing(draft)}."
        else -> null
    }
    // With no problem, a connection and a ready draft, status is null and no line is drawn above
    // the button.
    if (status != null) {
        Text(
            status,
            style = MaterialTheme.typography.bodySmall,
            color = if (draft.problem != null) AdTheme.colors.warning else AdTheme.colors.textSecondary,
        )
    }
    // Create needs a ready draft, a connection and no create already running; while it runs the
    // label reads "Creating…".
    AdButton(
        if (draft.saving) "Creating…" else "Create the account",
        onClick = onCreate,
        level = ButtonLevel.PRIMARY,
        enabled = draft.ready && online && !draft.saving,
        modifier = Modifier.fillMaxWidth(),
    )
}
