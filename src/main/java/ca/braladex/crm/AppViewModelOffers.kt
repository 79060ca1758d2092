package ca.braladex.crm

import android.app.Application
import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.DealerDto
import ca.braladex.crm.data.NewDealer
import ca.braladex.crm.data.OfferDocumentDto
import ca.braladex.crm.data.OfferDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.TransitionRequest
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/** The offer's path segment for its transitions; uploads name the entity in the singular. */
private const val OFFERS = "offers"
private const val SUBMITTED = "submitted"
private const val APPROVED = "approved"
/** Where a manager's "Send back" puts the offer: back on its buyer's Today as "Finish the offer". */
private const val SENT_BACK = "rejected"
/** Where the buyer's "Drop this offer" ends it. */
private const val DROPPED = "cancelled"

// ── the offer draft ──

/**
 * Opens the draft of an offer: the server gives its fields, checklist and version; a draft kept on
 * the phone for the same offer keeps the fields typed into it.
 */
fun AppViewModel.openOfferDraft(offerId: String, rowId: String, reference: String, vehicle: String) {
    // A draft kept for another offer is replaced and its fields are not carried over.
    val kept = ui.offer?.takeIf { it.offerId == offerId }
    update { copy(offer = (kept ?: OfferDraft(rowId, offerId, reference, vehicle)).copy(loading = true, error = null), offerOpen = true) }
    viewModelScope.launch {
        // A failure to load dealers is ignored. The list is loaded before the offer, one after the
        // other.
        runCatching { api.dealers() }.onSuccess { update { copy(dealers = it.dealers) } }
        try {
            val offer = api.offer(offerId)
            val moves = api.transitions(OFFERS, offerId)
            changeOffer(offerId) {
                withProgress(offer).copy(
                    fields = fieldsOf(offer) + (kept?.fields ?: emptyMap()),
                    expectedVersion = moves.version ?: offer.version,
                    attempt = offer.attempt,
                    rejectionReason = offer.previousAttempt?.reason ?: offer.closeReason,
                    blocker = moves.transitions.firstOrNull { it.to == SUBMITTED }?.blockers?.firstOrNull()?.message,
                    loading = false,
                )
            }
        } catch (e: Exception) {
            changeOffer(offerId) { copy(loading = false, error = problemOf(e)) }
        }
    }
}

fun AppViewModel.setOfferField(key: String, value: String) =
    update { copy(offer = offer?.let { it.copy(fields = it.fields + (key to value), touched = true, error = null) }) }

/** Saves the fields on the offer as a move to the state it is in; the answer's version is the next one expected. */
fun AppViewModel.saveOffer() {
    val draft = ui.offer ?: return
    changeOffer(draft.offerId) { copy(saving = true, error = null) }
    viewModelScope.launch {
        try {
            // A save is a move to the state the offer is in now, read fresh right before the save.
            val state = api.transitions(OFFERS, draft.offerId).state
            val saved = api.applyTransition(
                OFFERS, draft.offerId, UUID.randomUUID().toString(),
                TransitionRequest(to = state, expectedVersion = draft.expectedVersion, fields = offerFieldsOf(draft.fields)),
            )
            // The next save or submit sends the version from this answer.
            changeOffer(draft.offerId) { copy(saving = false, touched = false, expectedVersion = saved.version, notice = "Saved") }
            // Drafts are stored after the update, so the saved state is the one persisted.
            saveDrafts(prefs, ui)
            reloadProgress(draft.offerId)
        } catch (e: Exception) {
            changeOffer(draft.offerId) { copy(saving = false, error = problemOf(e)) }
        }
    }
}

/** Sends the fields and the offer on for approval; a 422 shows what is still missing. */
fun AppViewModel.submitOffer() {
    val draft = ui.offer ?: return
    changeOffer(draft.offerId) { copy(submitting = true, error = null) }
    viewModelScope.launch {
        try {
            api.applyTransition(
                OFFERS, draft.offerId, UUID.randomUUID().toString(),
                TransitionRequest(to = SUBMITTED, expectedVersion = draft.expectedVersion, fields = offerFieldsOf(draft.fields)),
            )
            // After a successful submit the draft is gone from state and from what is stored.
            update { copy(offer = null, offerOpen = false, notice = "Sent for approval") }
            saveDrafts(prefs, ui)
            refreshToday()
        } catch (e: Exception) {
            changeOffer(draft.offerId) { copy(submitting = false, error = problemOf(e)) }
            // Only a 422 reloads the checklist. Other errors only show the message.
            if (e is HttpException && e.code() == 422) reloadProgress(draft.offerId)
        }
    }
}

/** Asks why; the confirmed reason ends the offer through the queue. */
fun AppViewModel.dropOffer() {
    val draft = ui.offer ?: return
    openReason(
        ReasonDraft(
            rowId = draft.rowId, entity = OFFERS, entityId = draft.offerId, to = DROPPED,
            expectedVersion = draft.expectedVersion, title = "Drop this offer",
            subject = listOf(draft.reference, draft.vehicle).filter { it.isNotBlank() }.joinToString(" · "),
            consequence = "The offer ends here and leaves your list.", question = "Why drop it?",
            hint = "The manager reads this", confirmLabel = "Drop the offer", fact = "Offer dropped", danger = true,
        ),
    )
}

/** A paper or a photo for the offer: the camera's answer comes back to [attachShot]. */
fun AppViewModel.attachToOffer(key: String) = update { copy(shooting = key) }

/** Queues the shot as the offer's document or photo; once it is sent, the checklist is read again. */
fun AppViewModel.attachShot(path: String) {
    val draft = ui.offer ?: return
    // One trailing "s" is removed: "photos" gives "photo", "documents" gives "document". A key
    // without one stays as it is, and no key means "photo".
    val kind = ui.shooting?.removeSuffix("s") ?: "photo"
    val action = QueuedAction(
        id = UUID.randomUUID().toString(), kind = QueuedAction.Kind.ATTACH, rowId = draft.rowId, offerId = draft.offerId,
        entity = "offer", entityId = draft.offerId, photos = listOf(path), fileKind = kind, fact = "A $kind added to the offer",
    )
    // queue.add is used instead of enqueue so the drain below is awaited, and whether this action
    // was sent can be checked after it.
    queue.add(action)
    update { copy(shooting = null, queued = queue.all()) }
    viewModelScope.launch {
        drain()
        if (queue.all().any { it.id == action.id && it.sent }) reloadProgress(draft.offerId)
    }
}

fun AppViewModel.clearOfferNotice() = update { copy(offer = offer?.copy(notice = null)) }

/** Back: edits not saved yet stay on the phone as the draft, without a shot awaited or a notice; an untouched draft is let go. */
fun AppViewModel.closeOffer() {
    // An untouched draft becomes null, and that null is stored.
    update { copy(offer = offer?.takeIf { it.touched }?.copy(notice = null), offerOpen = false, shooting = null) }
    saveDrafts(prefs, ui)
}

/** Adds the typed dealer to the book and links it to the draft. */
fun AppViewModel.createDealer(name: String) {
    viewModelScope.launch {
        try {
            val created = api.createDealer(NewDealer(name))
            update {
                copy(
                    dealers = dealers + DealerDto(created.id, name),
                    offer = offer?.let { it.copy(fields = it.fields + mapOf("dealerId" to created.id, "dealerName" to name), touched = true) },
                )
            }
        } catch (e: Exception) {
            // The error only shows when a draft is open.
            update { copy(offer = offer?.copy(error = problemOf(e))) }
        }
    }
}

/** Changes the open draft only while it is still the draft of [offerId]. */
private fun AppViewModel.changeOffer(offerId: String, change: OfferDraft.() -> OfferDraft) =
    update { copy(offer = offer?.let { if (it.offerId == offerId) it.change() else it }) }

/** The server's checklist of the offer read into the draft. */
private suspend fun AppViewModel.reloadProgress(offerId: String) {
    runCatching { api.offer(offerId) }.onSuccess { offer -> changeOffer(offerId) { withProgress(offer) } }
}

private fun OfferDraft.withProgress(offer: OfferDto): OfferDraft {
    // An offer without progress leaves the draft's checklist unchanged.
    val progress = offer.progress ?: return this
    return copy(
        required = progress.items.map { it.key to it.label },
        serverMissing = progress.missing.mapTo(mutableSetOf()) { it.key },
        serverSummary = progress.summary,
    )
}

/** The offer's values under the keys [offerFieldsOf] reads; unknown ones stay out. */
private fun fieldsOf(offer: OfferDto): Map<String, String> = mapOf(
    "year" to offer.year, "mileage" to offer.mileage, "engineHours" to offer.engineHours,
    "purchasePrice" to offer.purchasePrice?.let(::trimZeros), "purchaseCurrency" to offer.purchaseCurrency,
    "make" to offer.make, "model" to offer.model, "trim" to offer.trim, "vehicleClass" to offer.vehicleClass,
    "exteriorColor" to offer.exteriorColor, "interiorColor" to offer.interiorColor, "vin" to offer.vin,
    "hullLength" to offer.hullLength, "engine" to offer.engine, "options" to offer.options, "dealerId" to offer.dealerId,
    "dealerName" to offer.dealerName, "dealerCountry" to offer.dealerCountry, "dealerContact" to offer.dealerContact,
    "dealerNotes" to offer.dealerNotes, "deliveryEstimate" to offer.deliveryEstimate,
).mapNotNull { (key, value) -> value?.let { key to it.toString() } }.toMap()

// ── approvals ──

fun AppViewModel.loadApprovals() {
    update { copy(approvalsLoading = true, approvalsError = null) }
    viewModelScope.launch {
        try {
            val approvals = api.approvals()
            update { copy(approvals = approvals, approvalsLoading = false) }
        } catch (e: Exception) {
            update { copy(approvalsLoading = false, approvalsError = problemOf(e)) }
        }
    }
}

/** Approves through the queue: the offer moves on to pricing. */
fun AppViewModel.approve(offer: OfferDto) = enqueue(
    QueuedAction(
        id = UUID.randomUUID().toString(), kind = QueuedAction.Kind.TRANSITION, rowId = "offer:${offer.id}",
        offerId = offer.id, entity = OFFERS, entityId = offer.id, to = APPROVED, expectedVersion = offer.version,
        fact = "Approved",
    ),
)

/** Asks what needs fixing; the confirmed reason sends the offer back to its buyer. */
fun AppViewModel.reject(offer: OfferDto) = openReason(
    ReasonDraft(
        rowId = "offer:${offer.id}", entity = OFFERS, entityId = offer.id, to = SENT_BACK, expectedVersion = offer.version,
        title = "Send back", subject = listOf(offer.reference, offer.vehicle).filter { it.isNotBlank() }.joinToString(" · "),
        consequence = "It goes back to ${offer.buyerName.ifBlank { "the buyer" }} with your reason.",
        question = "What needs fixing?", hint = "The buyer sees this on the offer", confirmLabel = "Send back",
        fact = "Sent back to the buyer",
    ),
)

// ── the offer card ──

fun AppViewModel.openOfferCard(offerId: String, reference: String, vehicle: String) {
    update { copy(offerCard = OfferCardState(offerId, reference, vehicle)) }
    loadOfferCard(offerId)
}

/** Loads the card again, also as Retry after an error. */
fun AppViewModel.refreshOfferCard() {
    ui.offerCard?.let { loadOfferCard(it.offerId) }
}

fun AppViewModel.closeOfferCard() = update { copy(offerCard = null) }

/** Fetches the document into the cache and hands it to an app that can show it. */
fun AppViewModel.openOfferDocument(document: OfferDocumentDto) {
    update { copy(offerCard = offerCard?.copy(fetching = document.id)) }
    viewModelScope.launch {
        try {
            // The file is named after the document, or its id when the name is blank. The same
            // name overwrites an earlier copy in the cache.
            val file = File(getApplication<Application>().cacheDir, document.name.ifBlank { document.id })
            withContext(Dispatchers.IO) {
                // use closes both the response body and the file stream, also on failure.
                api.fileBytes(document.id).use { body -> file.outputStream().use { body.byteStream().copyTo(it) } }
            }
            update { copy(offerCard = offerCard?.copy(fetching = null), handoff = Handoff(listOf(file.path), mode = Handoff.Mode.VIEW)) }
        } catch (e: Exception) {
            update { copy(offerCard = offerCard?.copy(fetching = null), notice = problemOf(e)) }
        }
    }
}

/** The handoff was started (or no app took it): it is cleared, and a problem is shown. */
fun AppViewModel.handoffDone(problem: String?) = update { copy(handoff = null, notice = problem ?: notice) }

private fun AppViewModel.loadOfferCard(offerId: String) {
    update { copy(offerCard = offerCard?.copy(loading = true, error = null)) }
    viewModelScope.launch {
        try {
            val card = api.offer(offerId)
            // An answer for a card no longer open is ignored, and a closed card stays closed.
            update { copy(offerCard = offerCard?.takeIf { it.offerId == offerId }?.copy(card = card, loading = false) ?: offerCard) }
        } catch (e: Exception) {
            update { copy(offerCard = offerCard?.takeIf { it.offerId == offerId }?.copy(loading = false, error = problemOf(e)) ?: offerCard) }
        }
    }
}

// ── the reason sheet ──

/** Opens the "why" sheet; a move to "failed", or a dropped offer, offers the server's failure codes. */
fun AppViewModel.openReason(draft: ReasonDraft) {
    update { copy(reason = draft) }
    // Codes are fetched only for a move to "failed", or for "cancelled" on an entity starting with
    // "offer". That covers both "offer" and "offers".
    if (draft.to != "failed" && (draft.to != DROPPED || !draft.entity.startsWith("offer"))) return
    viewModelScope.launch {
        runCatching { api.failureReasons() }.onSuccess { found ->
            update { copy(reason = reason?.let { if (it.entityId == draft.entityId && it.to == draft.to) it.copy(codes = found.reasons) else it }) }
        }
    }
}

fun AppViewModel.setReason(text: String) = update { copy(reason = reason?.copy(reason = text)) }

fun AppViewModel.setReasonCode(code: String) = update { copy(reason = reason?.copy(code = code)) }

/** Queues the move with its reason; a dropped offer's draft goes with it. */
fun AppViewModel.confirmReason() {
    // Only a sheet whose ready is true is confirmed; otherwise nothing happens.
    val draft = ui.reason?.takeIf { it.ready } ?: return
    update {
        copy(
            reason = null,
            offer = offer?.takeIf { draft.to != DROPPED || it.offerId != draft.entityId },
            offerOpen = offerOpen && (draft.to != DROPPED || offer?.offerId != draft.entityId),
        )
    }
    // Drafts are stored before queuing, so a dropped offer's draft is not restored later.
    saveDrafts(prefs, ui)
    enqueue(
        QueuedAction(
            id = UUID.randomUUID().toString(), kind = QueuedAction.Kind.TRANSITION, rowId = draft.rowId,
            offerId = draft.entityId.takeIf { draft.entity.startsWith("offer") }, entity = draft.entity,
            entityId = draft.entityId, to = draft.to, note = draft.reason, reasonCode = draft.code.orEmpty(),
            expectedVersion = draft.expectedVersion, fact = draft.fact,
        ),
    )
}

fun AppViewModel.closeReason() = update { copy(reason = null) }
