/*
 * Runs the contacts lists and cards, people's rights and the new-account form as extensions that
 * change the view model's UiState through update and call the api on viewModelScope. Each action
 * first marks state (loading, saving, the opened card), then writes the server's answer back
 * through guards (editContacts, editCard, personCall) that drop an answer when the user has since
 * moved on to another kind, query or card. Contact notes go through the action queue via enqueue
 * and are shown before they reach the server. Tags, rights, departments, active status and new
 * accounts are direct calls whose answers replace the local values.
 */
package ca.braladex.crm

import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.ActiveRequest
import ca.braladex.crm.data.ContactNoteDto
import ca.braladex.crm.data.ContactTagKindDto
import ca.braladex.crm.data.DepartmentRequest
import ca.braladex.crm.data.NewPersonBody
import ca.braladex.crm.data.PermissionsRequest
import ca.braladex.crm.data.PersonDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.TagSwitch
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

// ── Contacts: clients, dealers, nominees ──

/** The server's path segment for a kind: "clients", "dealers", "nominees". */
private val ContactKind.path: String get() = name.lowercase()

/** One kind's rows for the query; another kind starts afresh. */
fun AppViewModel.loadContacts(kind: ContactKind) {
    // The same kind keeps its query and its previous rows while reloading; a different kind starts
    // from a fresh ContactsState.
    val now = ui.contacts?.takeIf { it.kind == kind } ?: ContactsState(kind)
    update { copy(contacts = now.copy(loading = true, error = null)) }
    viewModelScope.launch {
        try {
            // The query is taken from the snapshot, so editContacts can check the answer against
            // what was asked.
            val rows = contactRows(kind, now.query)
            editContacts(now) { copy(rows = rows, loading = false) }
        } catch (e: Exception) {
            editContacts(now) { copy(loading = false, error = problemOf(e)) }
        }
    }
}

/** An answer applies only while the kind and query it was asked with still stand. */
private fun AppViewModel.editContacts(asked: ContactsState, change: ContactsState.() -> ContactsState) = update {
    // A late answer is dropped. For example, rows for "ab" that arrive after "abc" was typed leave
    // the state unchanged. With no list at all, nothing changes.
    val held = contacts?.takeIf { it.kind == asked.kind && it.query == asked.query } ?: return@update this
    copy(contacts = held.change())
}

/**
 * Each kind maps to a ContactRow of id, title, subtitle and a badge line. The subtitle is null
 * when none of its parts are present.
 */
private suspend fun AppViewModel.contactRows(kind: ContactKind, query: String): List<ContactRow> = when (kind) {
    ContactKind.CLIENTS -> api.clients(query).clients.map {
        // If phone is null and email is "a@b", the subtitle is "a@b". If both are null, the join
        // gives "", which becomes null.
        ContactRow(it.id, it.name, listOfNotNull(it.phone, it.email).joinToString(" · ").ifBlank { null }, it.type.ifBlank { null })
    }
    ContactKind.DEALERS -> api.dealers(query).dealers.map {
        ContactRow(it.id, it.name, listOfNotNull(it.city, it.country).joinToString(", ").ifBlank { null }, "${it.offers} offers · ${it.deals} deals")
    }
    ContactKind.NOMINEES -> api.nominees(query).nominees.map { n ->
        val expired = n.documents.any { it.standing == "expired" }
        ContactRow(
            n.id, n.name, listOfNotNull(n.company, n.country).joinToString(", ").ifBlank { null },
            if (expired) "A document has expired" else "${n.documents.size} documents", alarm = expired,
        )
    }
}

fun AppViewModel.searchContacts(query: String) {
    // With no list loaded yet, the kind comes from the current section.
    val kind = ui.contacts?.kind ?: kindOfSection(ui.section)
    // The query is stored before loadContacts runs, and loadContacts keeps it because the kind
    // matches.
    update { copy(contacts = (contacts?.takeIf { it.kind == kind } ?: ContactsState(kind)).copy(query = query)) }
    loadContacts(kind)
}

/** Opens the card at once with the row's name and fills it in when the server answers. */
fun AppViewModel.openContact(row: ContactRow) {
    val kind = ui.contacts?.kind ?: kindOfSection(ui.section)
    // The card replaces any open one and shows the row's title until the answer arrives.
    update { copy(contactCard = ContactCardState(kind, row.id, row.title)) }
    viewModelScope.launch {
        try {
            val card = contactCardOf(kind, row.id)
            // The server's card replaces the whole state, but only while the same id is still
            // open.
            editCard(row.id) { card }
        } catch (e: Exception) {
            editCard(row.id) { copy(loading = false, error = problemOf(e)) }
        }
    }
}

private fun AppViewModel.editCard(id: String, change: ContactCardState.() -> ContactCardState) = update {
    // Another open card is left as it is, and a closed card stays closed.
    copy(contactCard = contactCard?.let { if (it.id == id) it.change() else it })
}

/** Tags with no kinds listed apply to every kind. */
private fun tagsFor(kind: ContactKind, tags: List<ContactTagKindDto>) =
    tags.filter { it.appliesTo.isEmpty() || kind.slug in it.appliesTo }

/**
 * Drops a pair whose value is null or blank. For example, "Phone" to null and "Email" to " " both
 * disappear.
 */
private fun facts(vararg pairs: Pair<String, String?>): List<Pair<String, String>> =
    pairs.mapNotNull { (label, value) -> value?.takeIf { it.isNotBlank() }?.let { label to it } }

private suspend fun AppViewModel.contactCardOf(kind: ContactKind, id: String): ContactCardState = when (kind) {
    // The subtitle joins type and country, skipping blanks. Each history line joins reference,
    // vehicle, the deal label (else the state label) and the price only when finalPrice is set,
    // paired with requestedAt.
    ContactKind.CLIENTS -> api.client(id).let { r ->
        val c = r.client
        ContactCardState(
            kind, c.id, c.name, subtitle = listOf(c.type, c.country.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
            facts = facts("Phone" to c.phone, "Email" to c.email, "Country" to c.country, "Looked after by" to c.owner),
            tags = c.tagList.map { it.key }.toSet(), allTags = tagsFor(kind, r.tags), notes = c.noteList,
            history = c.history.map { h ->
                listOf(h.reference, h.vehicle, h.dealStateLabel ?: h.stateLabel, money(h.finalPrice, h.saleCurrency).takeIf { h.finalPrice != null })
                    .filter { !it.isNullOrBlank() }.joinToString(" · ") to h.requestedAt
            },
            loading = false,
        )
    }
    // Offers and deals counts are never blank, so they always appear. The history prefers the
    // outcome label and uses the purchase price and currency.
    ContactKind.DEALERS -> api.dealer(id).let { r ->
        val d = r.dealer
        ContactCardState(
            kind, d.id, d.name, subtitle = listOfNotNull(d.city, d.country).joinToString(", "),
            facts = facts(
                "Address" to d.address, "Website" to d.website, "Looked after by" to d.owner,
                "Offers" to "${d.offers}", "Deals" to "${d.deals}", "Last seen" to d.lastSeenAt?.let(::atMoment), "Notes" to d.notes,
            ),
            people = d.contacts.map { listOfNotNull(it.name, it.role, it.phone, it.email, it.messenger).filter(String::isNotBlank).joinToString(" · ") },
            tags = d.tagList.map { it.key }.toSet(), allTags = tagsFor(kind, r.tags), notes = d.noteList,
            history = d.history.map { h ->
                listOf(h.reference, h.vehicle, h.outcomeLabel ?: h.stateLabel, money(h.purchasePrice, h.purchaseCurrency).takeIf { h.purchasePrice != null })
                    .filter { !it.isNullOrBlank() }.joinToString(" · ") to h.at
            },
            loading = false,
        )
    }
    // Nominee cards have no tags, notes or history. Each document becomes a fact labelled with its
    // kind or "Document"; its expiry falls back to the raw text when dayOf gives blank.
    ContactKind.NOMINEES -> api.nominee(id).nominee.let { n ->
        ContactCardState(
            kind, n.id, n.name, subtitle = listOfNotNull(n.company, n.country).joinToString(", "),
            facts = facts("Phone" to n.phone, "Email" to n.email) + n.documents.map { doc ->
                (doc.kind ?: "Document") to listOfNotNull(doc.number, doc.expiresAt?.let { "until ${dayOf(it).ifBlank { it }}" }, doc.standing, doc.note)
                    .joinToString(" · ")
            },
            loading = false,
        )
    }
}

fun AppViewModel.closeContact() = update { copy(contactCard = null) }

/**
 * Holds the note being typed on the open card.
 */
fun AppViewModel.setContactNote(text: String) = update { copy(contactCard = contactCard?.copy(saying = text)) }

/** Queues the note and shows it on top at once; it reaches the record when the queue drains. */
fun AppViewModel.sendContactNote() {
    // Does nothing unless the card is talkable and the text is not blank.
    val card = ui.contactCard?.takeIf { it.talkable && it.saying.isNotBlank() } ?: return
    // The rowId joins the kind's slug and the id; entity is the kind's server path.
    val action = QueuedAction(
        id = UUID.randomUUID().toString(), kind = QueuedAction.Kind.CONTACT_NOTE, rowId = "${card.kind.slug}:${card.id}",
        entity = card.kind.path, entityId = card.id, note = card.saying.trim(), fact = "Note on ${card.title}",
    )
    // The local note borrows the action's id and the current time, so it can be shown before the
    // queue sends it.
    val note = ContactNoteDto(action.id, ui.person, action.note, Instant.now().toString())
    // Clears the input and puts the note first, ahead of the ones the server returned.
    editCard(card.id) { copy(saying = "", notes = listOf(note) + notes) }
    enqueue(action)
}

/** Sets or clears a tag on the server; the card shows the tags the server answers with. */
fun AppViewModel.toggleTag(tag: String) {
    // The card is captured at the tap, and the request asks for the opposite of the tags it shows
    // then.
    val card = ui.contactCard?.takeIf { it.talkable } ?: return
    viewModelScope.launch {
        try {
            // TagSwitch(true) sets the tag when it is absent; false clears it.
            val tags = api.setContactTag(card.kind.path, card.id, tag, TagSwitch(tag !in card.tags)).tags
            // The server's tag list replaces the card's set.
            editCard(card.id) { copy(tags = tags.map { it.key }.toSet()) }
        } catch (e: Exception) {
            // A failure only raises a notice; the card's tags stay as they were.
            update { copy(notice = problemOf(e)) }
        }
    }
}

// ── People and rights ──

fun AppViewModel.loadPeople() {
    // The previous list stays visible while loading.
    update { copy(people = (people ?: PeopleState()).copy(loading = true, error = null)) }
    viewModelScope.launch {
        try {
            val admin = api.adminPeople()
            // Success replaces the whole PeopleState, including the open card's source list.
            update { copy(people = PeopleState(admin.people, admin.catalogue, admin.groups, admin.departments, admin.roles, admin.capabilities, loading = false)) }
        } catch (e: Exception) {
            update { copy(people = (people ?: PeopleState()).copy(loading = false, error = problemOf(e))) }
        }
    }
}

/**
 * The picked set starts from the person's permissions in the loaded list.
 */
fun AppViewModel.openPerson(person: PersonDto) =
    update { copy(personCard = PersonCardState(person.id, person.name, picked = person.permissions.toSet())) }

fun AppViewModel.closePerson() = update { copy(personCard = null) }

/** The rights the person holds on the server. */
private fun UiState.granted(id: String): Set<String> =
    people?.people?.find { it.id == id }?.permissions.orEmpty().toSet()

/** Dirty while the picked set differs from what the server holds. */
fun AppViewModel.togglePermission(key: String) = update {
    // With no card open, nothing changes.
    val card = personCard ?: return@update this
    // Dirty compares against the server-held set. For example, with {a} held, toggling b twice
    // ends at {a}, so dirty is false again.
    val picked = if (key in card.picked) card.picked - key else card.picked + key
    copy(personCard = card.copy(picked = picked, dirty = picked != granted(card.id), problem = null))
}

fun AppViewModel.discardPermissions() = update {
    // Resets the picks to what the server holds and clears the problem.
    copy(personCard = personCard?.let { it.copy(picked = granted(it.id), dirty = false, problem = null) })
}

/** Changes one person in the list the cards read from. */
private fun UiState.withPerson(id: String, change: PersonDto.() -> PersonDto): UiState =
    copy(people = people?.copy(people = people.people.map { if (it.id == id) it.change() else it }))

/**
 * A direct call for the open card (rights are not queued): the card shows saving, then the
 * server's answer through [saved], or the problem.
 */
private fun <T> AppViewModel.personCall(call: suspend (String) -> T, saved: UiState.(String, T) -> UiState) {
    // One call at a time: it is ignored with no card open or while a save runs.
    val id = ui.personCard?.takeIf { !it.saving }?.id ?: return
    update { copy(personCard = personCard?.copy(saving = true, problem = null)) }
    viewModelScope.launch {
        try {
            val answer = call(id)
            // saved updates the whole state first; saving is cleared only if the card still shows
            // the same person.
            update { saved(id, answer).let { s -> s.copy(personCard = s.personCard?.takeIf { it.id == id }?.copy(saving = false) ?: s.personCard) } }
        } catch (e: Exception) {
            // The problem is shown only on the card that made the call.
            update { copy(personCard = personCard?.let { if (it.id == id) it.copy(saving = false, problem = problemOf(e)) else it }) }
        }
    }
}

/** Saves the whole picked set. */
fun AppViewModel.savePermissions() {
    // The picks are taken before the call, so later toggles are not part of this save.
    val picked = ui.personCard?.picked ?: return
    // The server's permissions become both the list entry and the picked set, clearing dirty.
    personCall({ api.savePermissions(it, PermissionsRequest(picked.toList())) }) { id, r ->
        withPerson(id) { copy(permissions = r.permissions) }.let { s ->
            s.copy(
                personCard = s.personCard?.takeIf { it.id == id }?.copy(picked = r.permissions.toSet(), dirty = false) ?: s.personCard,
                notice = "Rights saved",
            )
        }
    }
}

/**
 * The department and head flag come from the server's answer, not from the arguments.
 */
fun AppViewModel.setDepartment(department: String?, head: Boolean) =
    personCall({ api.saveDepartment(it, DepartmentRequest(department, head)) }) { id, r ->
        withPerson(id) { copy(department = r.department, isDepartmentHead = r.isDepartmentHead) }
    }

/** Switches someone else's account on or off; one's own stays on. */
fun AppViewModel.setPersonActive(active: Boolean) {
    // The signed-in person's own card makes no call.
    if (ui.personCard?.id == ui.personId) return
    personCall({ api.setPersonActive(it, ActiveRequest(active)) }) { id, r -> withPerson(id) { copy(isActive = r.isActive) } }
}

// ── A new account ──

fun AppViewModel.addPerson() = update { copy(newPerson = NewPersonDraft()) }

/**
 * Does nothing while the form is closed.
 */
private fun AppViewModel.editNewPerson(change: NewPersonDraft.() -> NewPersonDraft) =
    update { copy(newPerson = newPerson?.change()) }

fun AppViewModel.setNewPersonName(name: String) = editNewPerson { copy(name = name) }

fun AppViewModel.setNewPersonEmail(email: String) = editNewPerson { copy(email = email) }

fun AppViewModel.setNewPersonPassword(password: String) = editNewPerson { copy(password = password) }

fun AppViewModel.setNewPersonRole(role: String) = editNewPerson { copy(role = role) }

fun AppViewModel.toggleNewPersonCapability(key: String) =
    editNewPerson { copy(capabilities = if (key in capabilities) capabilities - key else capabilities + key) }

/** Makes the account on the server and shows what they sign in with; capabilities only where the role takes them. */
fun AppViewModel.createPerson() {
    // Needs a ready draft and no save in progress.
    val draft = ui.newPerson?.takeIf { it.ready && !it.saving } ?: return
    // True only when the role is found in the loaded list and takes capabilities; an unknown role
    // sends none.
    val takes = ui.people?.roles?.firstOrNull { it.key == draft.role }?.takesCapabilities == true
    editNewPerson { copy(saving = true, problem = null) }
    viewModelScope.launch {
        try {
            // The trimmed email is both sent and shown afterwards.
            val email = draft.email.trim()
            api.createPerson(
                NewPersonBody(draft.name.trim(), email, draft.password, draft.role, if (takes) draft.capabilities.toList() else emptyList()),
            )
            // made holds the email and password to show as the sign-in.
            editNewPerson { copy(saving = false, made = email to draft.password) }
        } catch (e: Exception) {
            editNewPerson { copy(saving = false, problem = problemOf(e)) }
        }
    }
}

/** Closes the form and reloads the list, which then holds the new account. */
fun AppViewModel.closeNewPerson() {
    update { copy(newPerson = null) }
    // Reloading replaces PeopleState, so the new account appears.
    loadPeople()
}
