package ca.braladex.crm

import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.ClientDto
import ca.braladex.crm.data.IntakeClient
import ca.braladex.crm.data.IntakeItem
import ca.braladex.crm.data.NewRequest
import ca.braladex.crm.data.RequestItemDto
import ca.braladex.crm.ui.Section
import java.util.Locale
import kotlinx.coroutines.launch

// ── Requests: the list ──

/** The requests list for the typed query and the open/all choice. */
fun AppViewModel.loadRequests() {
    // Captured before the launch so the answer can be matched to the query and choice it was asked
    // with.
    val now = ui.requests ?: RequestsState()
    update { copy(requests = now.copy(loading = true, error = null)) }
    viewModelScope.launch {
        try {
            val list = api.requests(now.query, if (now.all) "all" else "open")
            editRequests(now) {
                copy(
                    requests = list.requests, unassigned = list.unassigned, loading = false,
                    itemLabels = list.itemStateLabels, offerLabels = list.offerStateLabels,
                )
            }
        } catch (e: Exception) {
            editRequests(now) { copy(loading = false, error = problemOf(e)) }
        }
    }
}

/** An answer applies only while the query and the choice it was asked with still stand. */
private fun AppViewModel.editRequests(asked: RequestsState, change: RequestsState.() -> RequestsState) = update {
    val held = requests ?: return@update this
    // An answer is dropped when the query or the open/all choice changed while it was on its way.
    if (held.query != asked.query || held.all != asked.all) this else copy(requests = held.change())
}

fun AppViewModel.searchRequests(query: String) {
    // The query is stored before loadRequests, which reads it and matches the answer against it.
    update { copy(requests = (requests ?: RequestsState()).copy(query = query)) }
    loadRequests()
}

fun AppViewModel.showAllRequests(all: Boolean) {
    update { copy(requests = (requests ?: RequestsState()).copy(all = all)) }
    loadRequests()
}

/** Folds a request's terms open or shut. */
fun AppViewModel.toggleTerms(id: String) = update {
    val held = requests ?: return@update this
    copy(requests = held.copy(opened = if (id in held.opened) held.opened - id else held.opened + id))
}

/** Asks why before a position is cancelled; the reason sheet queues the transition. */
fun AppViewModel.cancelItem(item: RequestItemDto) = openReason(
    ReasonDraft(
        rowId = "request_item:${item.id}", entity = "request_item", entityId = item.id, to = "cancelled",
        title = "Cancel this position", subject = item.vehicle,
        consequence = "The search for it stops and its open offers go with it.",
        question = "Why is it cancelled?", hint = "The buyers and the desk read this.",
        confirmLabel = "Cancel the position", fact = "Position cancelled · ${item.vehicle}", danger = true,
    ),
)

// ── Taking a request (intake) ──

/** Opens the intake: the draft in progress, or a new one with the catalogue's request terms. */
fun AppViewModel.newRequest() {
    // A draft in progress is reopened rather than replaced.
    update { copy(intake = intake ?: freshIntake(), intakeOpen = true, clientHits = emptyList()) }
    saveDrafts(prefs, ui)
}

private fun AppViewModel.freshIntake(): IntakeDraft {
    val terms = ui.catalogue?.terms ?: return IntakeDraft()
    return IntakeDraft(
        terms = IntakeTermsDraft(
            currency = terms.currencyDefault, priority = terms.priorityDefault,
            searchCountries = terms.searchCountriesDefault.joinToString(", "),
        ),
    )
}

/** Every edit of the draft is saved at once, so it survives closing and a restart. */
private fun AppViewModel.editIntake(change: IntakeDraft.() -> IntakeDraft) {
    update { copy(intake = intake?.change()) }
    // Saves after the update, so the stored drafts include this edit.
    saveDrafts(prefs, ui)
}

/** Typing a name unlinks a picked client and looks the name up in the client book. */
fun AppViewModel.setClientName(name: String) {
    editIntake { copy(clientName = name, clientId = null) }
    // A blank name clears the hits and skips the lookup.
    if (name.isBlank()) return update { copy(clientHits = emptyList()) }
    viewModelScope.launch {
        // A failed lookup counts as no hits rather than an error.
        val hits = runCatching { api.clients(name.trim()).clients }.getOrDefault(emptyList())
        // Hits apply only while the typed name is unchanged, so a slow lookup cannot show results
        // for an older name.
        update { if (intake?.clientName == name) copy(clientHits = hits) else this }
    }
}

fun AppViewModel.pickClient(client: ClientDto) {
    editIntake {
        copy(clientId = client.id, clientName = client.name, clientPhone = client.phone.orEmpty(), clientEmail = client.email.orEmpty())
    }
    update { copy(clientHits = emptyList()) }
}

fun AppViewModel.setClientPhone(phone: String) = editIntake { copy(clientPhone = phone) }

fun AppViewModel.setClientEmail(email: String) = editIntake { copy(clientEmail = email) }

/** One field of the block with this id, as typed; the count is kept as a number of at least one. */
fun AppViewModel.setBlockField(id: Int, field: String, value: String) = editIntake {
    copy(blocks = blocks.map { b ->
        if (b.id != id) b else when (field) {
            "count" -> b.copy(count = value.filter(Char::isDigit).toIntOrNull()?.coerceAtLeast(1) ?: 1)
            "vehicleClass" -> b.copy(vehicleClass = value)
            "make" -> b.copy(make = value)
            "model" -> b.copy(model = value)
            "year" -> b.copy(year = value)
            "yearTo" -> b.copy(yearTo = value)
            "trim" -> b.copy(trim = value)
            "exteriorColor" -> b.copy(exteriorColor = value)
            "interiorColor" -> b.copy(interiorColor = value)
            "options" -> b.copy(options = value)
            "manufactureDate" -> b.copy(manufactureDate = value)
            else -> b
        }
    })
}

fun AppViewModel.addBlock() = editIntake {
    // nextBlock only grows, so an id is never reused after a block is removed.
    copy(blocks = blocks + IntakeBlockDraft(id = nextBlock), nextBlock = nextBlock + 1)
}

/** The last block stays: a request has at least one vehicle. */
fun AppViewModel.removeBlock(id: Int) = editIntake {
    if (blocks.size > 1) copy(blocks = blocks.filter { it.id != id }) else this
}

fun AppViewModel.setTerm(key: String, value: String) = editIntake {
    copy(terms = when (key) {
        "targetPrice" -> terms.copy(targetPrice = value)
        "currency" -> terms.copy(currency = value)
        "priority" -> terms.copy(priority = value)
        "deadline" -> terms.copy(deadline = value)
        "destination" -> terms.copy(destination = value)
        "searchCountries" -> terms.copy(searchCountries = value)
        "incoterms" -> terms.copy(incoterms = value)
        "port" -> terms.copy(port = value)
        "notes" -> terms.copy(notes = value)
        else -> terms
    })
}

/**
 * Sends the request straight away (its number comes from the server) and shows the done view; a
 * failed send keeps the answers, marked unsent, with the reason.
 */
fun AppViewModel.takeRequest() {
    val draft = ui.intake?.takeIf { it.ready && !it.saving } ?: return
    update { copy(intake = intake?.copy(saving = true, error = null)) }
    viewModelScope.launch {
        try {
            val made = api.createRequest(requestOf(draft))
            // The request number comes from the server's answer.
            editIntake { copy(saving = false, unsent = false, error = null, done = IntakeDoneDraft(made.reference, draft.positions)) }
        } catch (e: Exception) {
            // The answers stay in the draft, marked unsent, so the request can be sent again.
            editIntake { copy(saving = false, unsent = true, error = problemOf(e)) }
        }
    }
}

/**
 * The draft as the server takes it: one item per vehicle block, blank answers left out, and each
 * choice as its field shows it.
 */
private fun AppViewModel.requestOf(draft: IntakeDraft): NewRequest {
    fun String.orNull() = trim().takeIf { it.isNotEmpty() }
    /** A ChoiceField shows the chosen option, else its first; with no options the answer is typed. */
    fun shown(keys: List<String>, chosen: String?) = chosen?.takeIf { it in keys } ?: keys.firstOrNull() ?: chosen
    val terms = draft.terms
    val defaults = ui.catalogue?.terms
    val kinds = ui.catalogue?.kinds.orEmpty().map { it.key }
    return NewRequest(
        client = IntakeClient(draft.clientId, draft.named, draft.clientPhone.orNull(), draft.clientEmail.orNull()),
        items = draft.blocks.map { block ->
            IntakeItem(
                make = block.make.trim(), model = block.model.trim(), quantity = block.count,
                year = block.year.trim().toIntOrNull(), yearTo = block.yearTo.trim().toIntOrNull(), trim = block.trim.orNull(),
                vehicleClass = shown(kinds, block.vehicleClass.orNull()), exteriorColor = block.exteriorColor.orNull(),
                interiorColor = block.interiorColor.orNull(), options = block.options.orNull(),
                manufactureDate = block.manufactureDate.orNull(),
            )
        },
        targetPrice = terms.targetPrice.replace(",", "").trim().toDoubleOrNull(),
        targetCurrency = shown(defaults?.currencies.orEmpty(), terms.currency.orNull() ?: defaults?.currencyDefault?.orNull())?.uppercase(Locale.UK),
        destinationCountry = terms.destination.orNull(),
        searchCountries = terms.searchCountries.split(",").mapNotNull { it.orNull() },
        incoterms = shown(defaults?.incoterms.orEmpty().map { it.key }, terms.incoterms.orNull()),
        destinationPort = terms.port.orNull(),
        deadline = dayOrNull(terms.deadline),
        priority = shown(defaults?.priorities.orEmpty().map { it.key }, terms.priority.orNull() ?: defaults?.priorityDefault?.orNull()),
        notes = terms.notes.orNull(),
    )
}

/** Another request after one was taken. */
fun AppViewModel.intakeAgain() {
    update { copy(intake = freshIntake(), intakeOpen = true, clientHits = emptyList()) }
    saveDrafts(prefs, ui)
}

/** Leaves the intake; the draft stays unless the request was taken. */
fun AppViewModel.closeIntake() {
    // A taken request's draft is dropped so the next intake starts fresh.
    update { copy(intakeOpen = false, intake = intake?.takeIf { it.done == null }, clientHits = emptyList()) }
    saveDrafts(prefs, ui)
}

fun AppViewModel.openRequestList() {
    // The intake is left first so its draft is kept or dropped before the list opens.
    closeIntake()
    navigate(Section.REQUESTS)
}
