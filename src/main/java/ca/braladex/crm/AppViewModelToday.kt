package ca.braladex.crm

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.NewOffer
import ca.braladex.crm.data.NewStock
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.TaskDto
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Today: done with undo ──

/** Hides the row and waits for the undo snackbar; a pending one still waiting is committed first. */
fun AppViewModel.done(task: TaskDto) {
    // Only one action waits at a time. The earlier one is sent now, because replacing it would
    // leave its row hidden with nothing queued.
    if (ui.pending != null) commitPending()
    val action = PendingAction(
        rowId = task.id, kind = PendingAction.Kind.DONE, message = "Done: ${task.title}",
        entity = task.entity, entityId = task.entityId, title = task.title, vehicle = task.vehicle,
    )
    // The row disappears at once. Nothing is sent until commitPending runs, so undo costs no
    // request.
    update { copy(pending = action, hidden = hidden + task.id) }
}

/** Undo: the row comes back and nothing is sent. */
fun AppViewModel.undoPending() {
    val pending = ui.pending ?: return
    // Only the row's visibility is restored. Nothing was queued for it, so there is nothing to
    // cancel.
    update { copy(pending = null, hidden = hidden - pending.rowId) }
}

/**
 * The snackbar ended without undo: a Done becomes the transition to the entity's next ready
 * state and moves to "Done today"; a reminder is queued and its row comes back showing it.
 */
fun AppViewModel.commitPending() {
    val pending = ui.pending ?: return
    // Pending is cleared before any work, so a second call (from done() or the snackbar ending)
    // returns at the null check instead of committing twice.
    update { copy(pending = null) }
    when (pending.kind) {
        PendingAction.Kind.REMIND -> {
            // A reminder does not finish the task, so its row is shown again straight away.
            update { copy(hidden = hidden - pending.rowId) }
            enqueue(
                QueuedAction(
                    id = pending.idempotencyKey, kind = QueuedAction.Kind.REMIND, rowId = pending.rowId,
                    entity = pending.entity, entityId = pending.entityId, fact = "Reminder sent",
                ),
            )
        }
        // A Done needs the server's transitions first, so it runs in a coroutine while the row
        // stays hidden.
        PendingAction.Kind.DONE -> viewModelScope.launch {
            // The next step is the server's: the first ready transition that is not a failure.
            val step = try {
                api.transitions(pending.entity, pending.entityId)
            } catch (e: Exception) {
                // If the server cannot be reached, the row comes back with the problem as the
                // notice, and nothing is queued.
                update { copy(hidden = hidden - pending.rowId, notice = problemOf(e)) }
                return@launch
            }
            // The transition must be ready, and a "failed" target is never chosen, so Done cannot
            // record a failure.
            val next = step.transitions.firstOrNull { it.ready && it.to != "failed" }
            if (next == null) {
                update { copy(hidden = hidden - pending.rowId, notice = "Nothing here can be finished yet") }
                return@launch
            }
            // The queued transition carries the version just read. The row stays hidden and is
            // listed under "Done today" below.
            enqueue(
                QueuedAction(
                    id = pending.idempotencyKey, kind = QueuedAction.Kind.TRANSITION, rowId = pending.rowId,
                    taskId = pending.rowId, entity = pending.entity, entityId = pending.entityId, to = next.to,
                    expectedVersion = step.version, fact = next.label,
                ),
            )
            update { copy(doneToday = doneToday + DoneToday(pending.rowId, pending.title, pending.vehicle, Instant.now().toString())) }
        }
    }
}

// ── Today: where a task's action leads ──

/** Opens the place that does the task's work; what the phone cannot do is named as desk work. */
fun AppViewModel.taskAction(task: TaskDto) {
    when {
        fixesFact(task) -> openFact(task)
        // fixesFact is tested first, so a fact task is never routed by its title. The title
        // prefixes win over findsOffer.
        task.title.startsWith("Finish the offer") -> openOfferDraft(task.entityId, task.id, task.reference, task.vehicle)
        task.title.startsWith("Set the price") -> openEditorFor(task.entityId)
        task.title.startsWith("Collect the delivery") -> openDelivery(task.entityId, task.id, task.reference, task.vehicle)
        findsOffer(task) -> {
            val positions = task.groupedPositions.orEmpty()
            // With several positions, no offer is made yet. The sheet waits for pickPosition or
            // closePositions.
            if (positions.size > 1) update { copy(choosing = task, choosingNoMatch = false) }
            else startOffer(task, positions.singleOrNull()?.id ?: task.entityId)
        }
        else -> update { copy(notice = deskWorkNotice(task)) }
    }
}

/** No match: asks which position when the task groups several, then records it on that item. */
fun AppViewModel.noMatch(task: TaskDto) {
    val positions = task.groupedPositions.orEmpty()
    if (positions.size > 1) update { copy(choosing = task, choosingNoMatch = true) }
    else recordNoMatch(task, positions.singleOrNull()?.id ?: task.entityId)
}

fun AppViewModel.pickPosition(positionId: String) {
    val task = ui.choosing ?: return
    // The flag is read before the update below resets it to false.
    val forNoMatch = ui.choosingNoMatch
    update { copy(choosing = null, choosingNoMatch = false) }
    if (forNoMatch) recordNoMatch(task, positionId) else startOffer(task, positionId)
}

/**
 * Both fields are reset, so the next sheet does not inherit the no-match mode.
 */
fun AppViewModel.closePositions() = update { copy(choosing = null, choosingNoMatch = false) }

/** A find request: one request item, or a request grouping several positions. */
private fun findsOffer(task: TaskDto): Boolean =
    task.groupedPositions != null || task.entity in setOf("request", "request_item", "item")

/** Creates the offer for the request item at once (its id is needed) and opens its draft. */
private fun AppViewModel.startOffer(task: TaskDto, itemId: String) {
    // startingOffer stays true for the whole network call and is cleared on both success and
    // failure.
    update { copy(startingOffer = true) }
    viewModelScope.launch {
        try {
            // The offer is created on the server before the draft opens, because the draft needs
            // the new id.
            val created = api.createOffer(NewOffer(requestItemId = itemId))
            update { copy(startingOffer = false) }
            openOfferDraft(created.id, task.id, task.reference, task.vehicle)
            // Today is refreshed after the draft opens, so the list reflects the new offer.
            refreshToday()
        } catch (e: Exception) {
            update { copy(startingOffer = false, notice = problemOf(e)) }
        }
    }
}

/**
 * Each call gets a fresh UUID, so two taps queue two separate no_match transitions.
 */
private fun AppViewModel.recordNoMatch(task: TaskDto, itemId: String) = enqueue(
    QueuedAction(
        id = UUID.randomUUID().toString(), kind = QueuedAction.Kind.TRANSITION, rowId = task.id, taskId = task.id,
        entity = "request_item", entityId = itemId, to = "no_match", fact = "No match",
    ),
)

// ── Recording a fact ──

/**
 * The fact sheet for the deal's next step. A kept draft of the same row comes back as it was;
 * otherwise the step, its photo count and blocker come from the entity's transitions.
 */
internal fun AppViewModel.openFact(task: TaskDto) {
    // A kept draft for this row reopens as it was, with its photos and note, and is not fetched
    // again.
    if (ui.draft?.rowId == task.id) {
        update { copy(sheetOpen = true, camera = false) }
        return
    }
    val draft = FactDraft(
        rowId = task.id, entity = task.entity, entityId = task.entityId, taskTitle = task.title,
        reference = task.reference, vehicle = task.vehicle, date = LocalDate.now().toString(),
    )
    // The sheet opens at once. The server's step is filled in later by the coroutine.
    update { copy(draft = draft, sheetOpen = true, camera = false) }
    viewModelScope.launch {
        try {
            val step = api.transitions(task.entity, task.entityId)
            // Unlike done(), readiness is not required here. The first non-failed option is shown
            // together with its blockers.
            val option = step.transitions.firstOrNull { it.to != "failed" }
            val photos = option?.blockers?.firstOrNull { it.key == "photos" }
            // The answer lands only if this row's draft is still open, so a slow reply cannot
            // overwrite another row's sheet.
            updateDraft(task.id) {
                copy(
                    to = option?.to.orEmpty(), confirmLabel = option?.label.orEmpty(),
                    requiredPhotos = photos?.let(::photosRequiredFrom) ?: 0, expectedVersion = step.version,
                    blocker = (photos ?: option?.blockers?.firstOrNull())?.message,
                    loading = false, error = if (option == null) "Nothing to record for this step" else null,
                )
            }
        } catch (e: Exception) {
            updateDraft(task.id) { copy(loading = false, error = problemOf(e)) }
        }
    }
}

/** Changes the open draft only while it is still the one for [rowId]. */
private fun AppViewModel.updateDraft(rowId: String, change: FactDraft.() -> FactDraft) =
    update { copy(draft = draft?.takeIf { it.rowId == rowId }?.change() ?: draft) }

/** A camera that comes back empty leaves no offer waiting for its shot. */
fun AppViewModel.photoTaken(bitmap: Bitmap?) {
    if (bitmap != null) addShot(bitmap) else update { copy(shooting = null) }
}

fun AppViewModel.photoPicked(uri: Uri?) {
    val app = getApplication<Application>()
    // A null uri means the picker was cancelled and stays silent. A stream that cannot be opened
    // or decoded becomes null and shows the notice.
    val bitmap = uri?.let { runCatching { app.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() }
    if (bitmap != null) addShot(bitmap) else if (uri != null) update { copy(notice = "That picture could not be read") }
}

/** Writes the picture as a JPEG into the app's storage and adds it to the draft, or to the offer whose form asked for it. */
private fun AppViewModel.addShot(bitmap: Bitmap) {
    // The picture goes to the offer only while an offer is waiting for a shot (shooting set).
    // Otherwise it goes to the fact draft.
    val offer = ui.offer?.takeIf { ui.shooting != null }
    // With neither an offer nor a draft, the picture is dropped before anything is written.
    val rowId = offer?.rowId ?: ui.draft?.rowId ?: return
    val dir = File(getApplication<Application>().filesDir, "photos").apply { mkdirs() }
    // Characters outside A-Za-z0-9_- become "_", so "offer:42" gives "offer_42-<uuid>.jpg". The
    // UUID keeps every shot's file distinct.
    val file = File(dir, "${rowId.replace(Regex("[^A-Za-z0-9_-]"), "_")}-${UUID.randomUUID()}.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // For an offer, the shot is not added to the fact draft.
    if (offer != null) return attachShot(file.path)
    updateDraft(rowId) { copy(photos = photos + PhotoShot(file.path, Instant.now().toString())) }
}

fun AppViewModel.cameraAnswer(granted: Boolean, canAskAgain: Boolean) = update {
    copy(cameraAccess = when {
        granted -> CameraAccess.GRANTED
        // A denial that cannot be asked again becomes DENIED_FOREVER. Otherwise UNKNOWN lets the
        // next tap ask once more.
        !canAskAgain -> CameraAccess.DENIED_FOREVER
        else -> CameraAccess.UNKNOWN
    })
}

fun AppViewModel.reviewPhotos() = update { copy(camera = true) }

fun AppViewModel.closeCamera() = update { copy(camera = false) }

fun AppViewModel.setFactNote(note: String) = update { copy(draft = draft?.copy(note = note)) }

fun AppViewModel.setFactDate(date: LocalDate) = update { copy(draft = draft?.copy(date = date.toString())) }

/** Queues the fact with its photos, closes the sheet and drops the saved draft. */
fun AppViewModel.confirmFact() {
    // A draft that is not ready is ignored, and the sheet stays open.
    val draft = ui.draft?.takeIf { it.ready } ?: return
    // For example, "Delivered · 2 photos", or "Delivered" with none. A blank label reads
    // "Recorded".
    val fact = listOfNotNull(
        draft.confirmLabel.ifBlank { "Recorded" },
        draft.photos.size.takeIf { it > 0 }?.let { "$it ${if (it == 1) "photo" else "photos"}" },
    ).joinToString(" · ")
    enqueue(
        QueuedAction(
            id = draft.idempotencyKey, kind = QueuedAction.Kind.FACT, rowId = draft.rowId, taskId = draft.rowId,
            entity = draft.entity, entityId = draft.entityId, to = draft.to, note = draft.note,
            expectedVersion = draft.expectedVersion, fields = buildJsonObject { put("date", draft.date) },
            photos = draft.photos.map { it.path }, fact = fact,
        ),
    )
    // facts shows what was recorded on the row until the queue sends it.
    update { copy(draft = null, sheetOpen = false, camera = false, facts = facts + (draft.rowId to fact)) }
    // This is saved after the update, so the stored drafts no longer hold the confirmed one.
    saveDrafts(prefs, ui)
}

/** A filled sheet asks whether to keep the draft; an empty one just closes. */
fun AppViewModel.closeFact() {
    // A filled draft stays in state until keepFactDraft or discardFactDraft answers the dialog.
    if (ui.draft?.filled == true) {
        update { copy(askKeepDraft = true) }
    } else {
        update { copy(draft = null, sheetOpen = false, camera = false) }
        saveDrafts(prefs, ui)
    }
}

fun AppViewModel.keepFactDraft() {
    // The draft stays in state and is saved. openFact for the same row brings it back.
    update { copy(askKeepDraft = false, sheetOpen = false, camera = false) }
    saveDrafts(prefs, ui)
}

fun AppViewModel.discardFactDraft() {
    update { copy(askKeepDraft = false, draft = null, sheetOpen = false, camera = false) }
    saveDrafts(prefs, ui)
}

// ── The delivery address ──

/** Opens the delivery sheet for the deal; a kept draft of the same row comes back. */
fun AppViewModel.openDelivery(dealId: String, rowId: String, reference: String, vehicle: String) = update {
    // A kept draft of another row is replaced by a fresh one for this deal.
    copy(delivery = delivery?.takeIf { it.rowId == rowId } ?: DeliveryDraft(rowId, dealId, reference, vehicle), deliveryOpen = true)
}

fun AppViewModel.setDeliveryAddress(address: String) = update { copy(delivery = delivery?.copy(address = address)) }

fun AppViewModel.setDeliveryNote(note: String) = update { copy(delivery = delivery?.copy(note = note)) }

fun AppViewModel.confirmDelivery() {
    // The address is trimmed both in the fact text and in the payload. The note is sent as typed.
    val draft = ui.delivery?.takeIf { it.ready } ?: return
    val fact = "Delivery to ${draft.address.trim()}"
    enqueue(
        QueuedAction(
            id = UUID.randomUUID().toString(), kind = QueuedAction.Kind.DELIVERY, rowId = draft.rowId,
            taskId = draft.rowId, entity = "deal", entityId = draft.dealId, address = draft.address.trim(),
            note = draft.note, fact = fact,
        ),
    )
    update { copy(delivery = null, deliveryOpen = false, facts = facts + (draft.rowId to fact)) }
    saveDrafts(prefs, ui)
}

fun AppViewModel.closeDelivery() {
    if (ui.delivery?.filled == true) {
        update { copy(askKeepDelivery = true) }
    } else {
        update { copy(delivery = null, deliveryOpen = false) }
        saveDrafts(prefs, ui)
    }
}

fun AppViewModel.keepDelivery() {
    update { copy(askKeepDelivery = false, deliveryOpen = false) }
    saveDrafts(prefs, ui)
}

fun AppViewModel.discardDelivery() {
    update { copy(askKeepDelivery = false, delivery = null, deliveryOpen = false) }
    saveDrafts(prefs, ui)
}

// ── Recording stock ──

fun AppViewModel.openStock() = update { copy(stock = StockDraft()) }

fun AppViewModel.setStockField(field: String, value: String) = update {
    // Unknown field names are ignored. With no sheet open, stock stays null.
    copy(stock = stock?.let {
        when (field) {
            "make" -> it.copy(make = value)
            "model" -> it.copy(model = value)
            "year" -> it.copy(year = value)
            else -> it
        }
    })
}

/** Sent at once: the sheet closes with a notice and the new offer's draft opens, or it keeps the server's refusal. */
fun AppViewModel.createStock() {
    // While saving is true, further taps return here, so the stock is created once.
    val draft = ui.stock?.takeIf { it.ready && !it.saving } ?: return
    update { copy(stock = draft.copy(saving = true, error = null)) }
    viewModelScope.launch {
        try {
            // A year that is not a whole number is sent as null.
            val created = api.createStock(NewStock(draft.make.trim(), draft.model.trim(), draft.year.trim().toIntOrNull()))
            val vehicle = "${draft.make.trim()} ${draft.model.trim()}"
            update { copy(stock = null, notice = "$vehicle recorded") }
            // The row id "offer:<id>" ties the draft to the new offer. There is no reference yet,
            // so it is empty.
            openOfferDraft(created.id, "offer:${created.id}", "", vehicle)
            refreshToday()
        } catch (e: Exception) {
            // This reads the current stock, so a sheet closed during the call stays closed.
            update { copy(stock = stock?.copy(saving = false, error = problemOf(e))) }
        }
    }
}

fun AppViewModel.closeStock() = update { copy(stock = null) }
