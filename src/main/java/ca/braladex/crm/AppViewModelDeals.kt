package ca.braladex.crm

import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.CandidateDto
import ca.braladex.crm.data.DealPhotoDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.StuckDto
import ca.braladex.crm.data.TaskDto
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── the Deals list ──

/** GET /deals for the typed query and the tab's scope; the Failed tab asks for all and the screen keeps the failed. */
fun AppViewModel.loadDeals() {
    val query = ui.dealsQuery
    val scope = ui.dealsScope
    update { copy(dealsLoading = true, dealsError = null) }
    viewModelScope.launch {
        try {
            val deals = api.deals(query, scope.asks)
            // A slower answer to an older query or tab must not overwrite the newer one.
            if (ui.dealsQuery == query && ui.dealsScope == scope) update { copy(deals = deals, dealsLoading = false) }
        } catch (e: Exception) {
            update { copy(dealsLoading = false, dealsError = problemOf(e)) }
        }
    }
}

fun AppViewModel.searchDeals(query: String) {
    update { copy(dealsQuery = query) }
    loadDeals()
}

fun AppViewModel.scopeDeals(scope: DealsScope) {
    update { copy(dealsScope = scope) }
    loadDeals()
}

// ── the deal card ──

/** Opens the card at once with what the row knew, then loads the rest. */
fun AppViewModel.openDeal(dealId: String, reference: String, vehicle: String) {
    update { copy(dealCard = DealCardState(dealId, reference, vehicle)) }
    loadDealCard(dealId)
}

fun AppViewModel.refreshDealCard() {
    val id = ui.dealCard?.dealId ?: return
    updateCard(id) { copy(loading = true, error = null) }
    loadDealCard(id)
}

/** Back to the list or card it was opened from: that section is still current underneath. */
fun AppViewModel.closeDealCard() = update { copy(dealCard = null) }

fun AppViewModel.toggleDealHistory() {
    val id = ui.dealCard?.dealId ?: return
    updateCard(id) { copy(historyOpen = !historyOpen) }
}

/** The card's next step, recorded through the fact sheet like the same task on Today. */
fun AppViewModel.startDealStep() {
    val card = ui.dealCard ?: return
    val step = card.step ?: return
    openFact(TaskDto(card.rowId, "deal", card.dealId, step.label, card.reference, card.vehicle))
}

fun AppViewModel.startDealDelivery() {
    val card = ui.dealCard ?: return
    openDelivery(card.dealId, card.rowId, card.reference, card.vehicle)
}

/** The "why" sheet for the move to failed; its confirm queues the transition with the reason code. */
fun AppViewModel.openDealFailure() {
    val card = ui.dealCard ?: return
    val failure = card.failure ?: return
    openReason(
        ReasonDraft(
            rowId = card.rowId,
            entity = "deal",
            entityId = card.dealId,
            to = failure.to,
            expectedVersion = card.actions?.version ?: card.card?.version,
            title = failure.label,
            subject = listOf(card.reference, card.vehicle).filter { it.isNotBlank() }.joinToString(" · "),
            consequence = "The deal stops here and leaves the open deals.",
            question = "Why did the deal fail?",
            hint = "Say what happened, so the next deal can go better.",
            confirmLabel = failure.label,
            fact = "Deal failed",
            danger = true,
        ),
    )
}

fun AppViewModel.setDealComment(text: String) {
    val id = ui.dealCard?.dealId ?: return
    updateCard(id) { copy(saying = text) }
}

/**
 * Queues the comment (it shows under the comments as waiting at once); once it is sent the
 * comments are read again and the queued copy gives way to the server's.
 */
fun AppViewModel.sendDealComment() {
    val card = ui.dealCard ?: return
    // ifBlank returns from sendDealComment: a blank or whitespace-only comment queues nothing and
    // the typed text stays.
    val body = card.saying.trim().ifBlank { return }
    val action = QueuedAction(
        id = UUID.randomUUID().toString(),
        kind = QueuedAction.Kind.COMMENT,
        rowId = card.rowId,
        entity = "deal",
        entityId = card.dealId,
        note = body,
        fact = "Comment added",
    )
    enqueue(action)
    // The field is cleared only after the action is in the queue.
    updateCard(card.dealId) { copy(saying = "") }
    viewModelScope.launch {
        drain()
        // A comment still unsent, whether offline or refused, stays in the queue and shows as
        // waiting; the comments are read only after a send.
        if (queue.all().none { it.id == action.id && it.sent }) return@launch
        runCatching { api.dealComments(card.dealId) }.onSuccess { comments ->
            queue.remove(action.id)
            update { copy(queued = queue.all()) }
            updateCard(card.dealId) { copy(comments = comments) }
        }
    }
}

/** Opens the viewer at once; the photo itself fills in when it has arrived. */
fun AppViewModel.openDealPhoto(photo: DealPhotoDto) {
    val id = ui.dealCard?.dealId ?: return
    updateCard(id) { copy(viewing = photo, page = null) }
    viewModelScope.launch {
        // A failed fetch and an image that cannot be decoded both give null. The bytes are read on
        // the IO dispatcher.
        val page = runCatching { withContext(Dispatchers.IO) { api.fileBytes(photo.id).bytes() } }.getOrNull()?.let(::imageOf)
        // If another photo was opened meanwhile, this answer is dropped and that viewer is left
        // alone.
        updateCard(id) { if (viewing?.id == photo.id) copy(page = page) else this }
        if (page == null) update { copy(notice = "Could not open this photo") }
    }
}

fun AppViewModel.closeDealPhoto() {
    val id = ui.dealCard?.dealId ?: return
    updateCard(id) { copy(viewing = null, page = null) }
}

/** The card, its tray options, history and comments, then the photo thumbnails one by one. */
private fun AppViewModel.loadDealCard(id: String) {
    viewModelScope.launch {
        try {
            // The four calls run one after another. Any failure shows the error and none of the
            // answers is applied.
            val card = api.deal(id)
            val actions = api.transitions("deals", id)
            val history = api.dealHistory(id)
            val comments = api.dealComments(id)
            updateCard(id) {
                copy(
                    card = card, actions = actions, history = history, comments = comments,
                    reference = card.reference.ifBlank { reference }, vehicle = card.vehicle.ifBlank { vehicle },
                    loading = false, error = null,
                )
            }
            // The card was just read from the server, so the sent actions under this deal's row
            // key leave the queue.
            dropSent { it.rowId == "deal:$id" }
            for (photo in card.photos) {
                // Thumbnails already held are skipped, so a refresh does not fetch them again. A
                // photo whose thumbnail fails is skipped, and the next ones still load.
                if (ui.dealCard?.thumbs?.containsKey(photo.id) == true) continue
                val thumb = thumbnail(api, photo.id) ?: continue
                // updateCard drops the thumbnail if a different card is open by now.
                updateCard(id) { copy(thumbs = thumbs + (photo.id to thumb)) }
            }
        } catch (e: Exception) {
            updateCard(id) { copy(loading = false, error = problemOf(e)) }
        }
    }
}

/** Changes the open card only while it is still the card of [id]. */
private fun AppViewModel.updateCard(id: String, change: DealCardState.() -> DealCardState) =
    update { copy(dealCard = dealCard?.let { if (it.dealId == id) it.change() else it }) }

// ── Control ──

fun AppViewModel.loadControl() {
    val scope = ui.controlScope
    update { copy(controlLoading = true, controlError = null) }
    viewModelScope.launch {
        try {
            val control = api.control(scope)
            // A slower answer for an older scope does not overwrite the newer one.
            if (ui.controlScope == scope) update { copy(control = control, controlLoading = false) }
        } catch (e: Exception) {
            update { copy(controlLoading = false, controlError = problemOf(e)) }
        }
    }
}

fun AppViewModel.scopeControl(scope: String) {
    update { copy(controlScope = scope) }
    loadControl()
}

/**
 * Offers the reminder with undo; commitPending queues it when the snackbar ends without undo, and
 * the list is read again once it is sent, so the line shows when it was reminded.
 */
fun AppViewModel.remind(row: StuckDto) {
    // A reminder or Done still waiting for its undo is kept rather than dropped by the new one.
    if (ui.pending != null) commitPending()
    update {
        copy(
            pending = PendingAction(
                rowId = rowKey(row),
                kind = PendingAction.Kind.REMIND,
                message = "Reminding ${row.ownerName.ifBlank { "the owner" }} · ${row.reference}",
                entity = row.entity,
                entityId = row.entityId,
                title = row.waitingFor,
                vehicle = row.vehicle,
            ),
        )
    }
}

/** A pool line is assigned; a line someone holds is handed over from its owner. */
fun AppViewModel.assign(row: StuckDto) {
    val owned = row.ownerId != null
    update {
        copy(
            assigning = AssignTarget(
                rowId = rowKey(row),
                positions = row.positions?.map { it.id } ?: listOf(row.entityId),
                reference = row.reference,
                vehicle = row.vehicle,
                // The move that assigns it; without one the line keeps its state and changes hands.
                to = (if (owned) row.reassignTo else row.assignTo) ?: row.stage,
                handover = owned,
                ownerId = row.ownerId,
                ownerName = row.ownerName,
            ),
        )
    }
}

/** Queues the assigning move for each position of the line; once sent, Control is read again. */
fun AppViewModel.pickAssignee(person: CandidateDto) {
    val target = ui.assigning ?: return
    // The entity is the part of the row key before the first ':', or the whole key when it has
    // none.
    val entity = target.rowId.substringBefore(':')
    // Each position gets its own action and id, but all share the row key, so dropSent clears them
    // together. Each enqueue starts a drain.
    for (position in target.positions) {
        enqueue(
            QueuedAction(
                id = UUID.randomUUID().toString(),
                kind = QueuedAction.Kind.TRANSITION,
                rowId = target.rowId,
                entity = entity,
                entityId = position,
                to = target.to,
                assigneeId = person.id,
                fact = if (target.handover) "Handed over to ${person.name}" else "Assigned to ${person.name}",
            ),
        )
    }
    update { copy(assigning = null) }
}

fun AppViewModel.closeAssign() = update { copy(assigning = null) }
