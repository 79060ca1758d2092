package ca.braladex.crm

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.CompositionFileDto
import ca.braladex.crm.data.CompositionRequest
import ca.braladex.crm.data.EditorFileDto
import ca.braladex.crm.data.EditorOfferDto
import ca.braladex.crm.data.MaskDto
import ca.braladex.crm.data.MasksRequest
import ca.braladex.crm.data.QueuedAction
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Pricing and the offer editor ──

/** Approved offers waiting for a price; the last list stays while a reload runs. */
fun AppViewModel.loadPricing() {
    update { copy(pricing = (pricing ?: PricingState()).copy(loading = true, error = null)) }
    viewModelScope.launch {
        try {
            val offers = api.pricing().offers
            update { copy(pricing = PricingState(offers, loading = false)) }
        } catch (e: Exception) {
            update { copy(pricing = (pricing ?: PricingState()).copy(loading = false, error = problemOf(e))) }
        }
    }
}

/** The pricing row already carries everything the editor shows, so it opens at once. */
fun AppViewModel.openEditor(offer: EditorOfferDto) = update {
    copy(
        editor = EditorDraft(
            offerId = offer.id,
            reference = offer.reference,
            vehicle = offer.vehicle,
            clientName = offer.clientName,
            purchaseLine = purchaseLineOf(offer),
            offerText = offer.offerText.orEmpty(),
            finalPrice = offer.finalPrice?.let(::trimZeros).orEmpty(),
            currency = offer.saleCurrency ?: "USD",
            version = offer.version,
            files = offer.files.sortedBy { it.sortOrder },
            loading = false,
        ),
    )
}

/** A "Set the price" task from Today: open the offer if pricing still lists it. */
fun AppViewModel.openEditorFor(offerId: String) {
    viewModelScope.launch {
        try {
            val offers = api.pricing().offers
            // The pricing list is refreshed as well, whether or not the offer is still there.
            update { copy(pricing = PricingState(offers, loading = false)) }
            val offer = offers.firstOrNull { it.id == offerId }
            if (offer != null) openEditor(offer)
            else update { copy(notice = "This offer is not waiting for a price any more") }
        } catch (e: Exception) {
            update { copy(notice = problemOf(e)) }
        }
    }
}

fun AppViewModel.setEditorText(text: String) = update { copy(editor = editor?.copy(offerText = text, notice = null)) }

fun AppViewModel.setEditorPrice(price: String) = update { copy(editor = editor?.copy(finalPrice = price, notice = null)) }

fun AppViewModel.toggleShared(fileId: String) = update {
    copy(editor = editor?.copy(files = editor.files.map { if (it.id == fileId) it.copy(shared = !it.shared) else it }, notice = null))
}

/**
 * Saves the composition directly and tells how many documents the client will see; the pricing
 * list is read again, so its row and a reopened editor carry what was saved.
 */
fun AppViewModel.saveEditor() {
    val draft = ui.editor ?: return
    // The list is reloaded only when the server kept the save.
    viewModelScope.launch { if (saveComposition(draft)) loadPricing() }
}

/**
 * Saves the composition, then queues the move to "priced" with the price the server's blockers
 * ask for; the offer leaves the pricing list at once.
 */
fun AppViewModel.releaseEditor() {
    val draft = ui.editor?.takeIf { it.canRelease } ?: return
    viewModelScope.launch {
        // When the save fails no move is queued, and the editor stays open with the error.
        if (!saveComposition(draft)) return@launch
        val price = draft.finalPrice.trim().toDouble()
        moveOffer(
            draft.offerId, draft.version, "priced", "Priced at ${money(price, draft.currency)} · sent to sales",
            fields = buildJsonObject {
                put("finalPrice", price)
                put("saleCurrency", draft.currency)
            },
        )
        // The offer leaves the local list at once, without waiting for the queue to drain.
        update {
            copy(
                editor = null,
                pricing = pricing?.copy(offers = pricing.offers.filter { it.id != draft.offerId }),
                notice = "Sent to sales at ${money(price, draft.currency)}",
            )
        }
    }
}

fun AppViewModel.closeEditor() = update { copy(editor = null, redact = null, page = null) }

/** PUT offers/{id}/composition; true when the server kept it. */
private suspend fun AppViewModel.saveComposition(draft: EditorDraft): Boolean {
    update { copy(editor = editor?.copy(saving = true, error = null, notice = null)) }
    return try {
        val saved = api.saveComposition(
            draft.offerId,
            CompositionRequest(
                offerText = draft.offerText,
                files = draft.files.mapIndexed { i, f -> CompositionFileDto(f.id, f.shared, i) },
            ),
        )
        // With zero the message has no "Saved ·" prefix.
        val seen = when (saved.sharedCount) {
            0 -> "The client will see no documents"
            1 -> "Saved · the client will see 1 document"
            else -> "Saved · the client will see ${saved.sharedCount} documents"
        }
        update { copy(editor = editor?.copy(saving = false, notice = seen)) }
        true
    } catch (e: Exception) {
        update { copy(editor = editor?.copy(saving = false, error = problemOf(e))) }
        false
    }
}

// ── Redaction ──

/** Opens a shared document for masking: its masks and pages first, then the first page. */
fun AppViewModel.redactFile(file: EditorFileDto) {
    update {
        copy(
            redact = RedactDraft(file.id, file.title.ifBlank { file.name }, editor?.offerId.orEmpty()),
            page = null,
        )
    }
    viewModelScope.launch {
        try {
            val masks = api.masks(file.id)
            update { copy(redact = redact?.copy(redactable = masks.redactable, masks = masks.masks, pages = masks.pages)) }
            // Only a redactable file loads a page; pages count from 0.
            if (masks.redactable) loadPage(file.id, 0)
            else update { copy(redact = redact?.copy(loading = false)) }
        } catch (e: Exception) {
            update { copy(redact = redact?.copy(loading = false, error = problemOf(e))) }
        }
    }
}

/** The four edges as fractions of the page, left, top, right, bottom; kept as corner and size. */
fun AppViewModel.addMask(left: Float, top: Float, right: Float, bottom: Float) = update {
    copy(
        redact = redact?.copy(
            masks = redact.masks + MaskDto(
                page = redact.page,
                x = left.toDouble(), y = top.toDouble(),
                w = (right - left).toDouble(), h = (bottom - top).toDouble(),
                fill = redact.fill,
            ),
        ),
    )
}

/** Drops the last mask drawn on the current page. */
fun AppViewModel.undoMask() = update {
    // Gives -1 when there is no redaction or no mask on this page; other pages' masks are
    // untouched.
    val last = redact?.masks?.indexOfLast { it.page == redact.page } ?: -1
    // Removal is by index, so an identical mask drawn earlier is kept.
    if (last < 0) this else copy(redact = redact?.copy(masks = redact.masks.filterIndexed { i, _ -> i != last }))
}

fun AppViewModel.setMaskFill(fill: String) = update { copy(redact = redact?.copy(fill = fill)) }

fun AppViewModel.setRedactPage(page: Int) {
    val draft = ui.redact ?: return
    // The page is set before loading so loadPage's check accepts the answer.
    update { copy(redact = draft.copy(page = page)) }
    viewModelScope.launch { loadPage(draft.fileId, page) }
}

/** PUT files/{id}/masks, then the page again, now painted by the server. */
fun AppViewModel.saveMasks() {
    val draft = ui.redact ?: return
    update { copy(redact = redact?.copy(saving = true, error = null)) }
    viewModelScope.launch {
        try {
            val saved = api.saveMasks(draft.fileId, MasksRequest(draft.masks))
            update { copy(redact = redact?.copy(saving = false, masks = saved.masks)) }
            // The page captured at tap is reloaded; if the user has turned the page since,
            // loadPage drops it.
            loadPage(draft.fileId, draft.page)
        } catch (e: Exception) {
            update { copy(redact = redact?.copy(saving = false, error = problemOf(e))) }
        }
    }
}

fun AppViewModel.closeRedact() = update { copy(redact = null, page = null) }

/** GET files/{id}/pages/{n} decoded into the page the screen draws on. */
private suspend fun AppViewModel.loadPage(fileId: String, page: Int) {
    update { copy(redact = redact?.copy(loading = true, error = null)) }
    try {
        val image = withContext(Dispatchers.IO) {
            // decodeStream gives null for bytes it cannot decode; error turns that into the caught
            // failure.
            api.filePage(fileId, page).use { BitmapFactory.decodeStream(it.byteStream()) }
        } ?: error("The page did not load")
        update {
            // A page that arrives after the user moved to another page or file is dropped.
            if (redact?.fileId != fileId || redact.page != page) this
            else copy(page = image.asImageBitmap(), redact = redact.copy(loading = false))
        }
    } catch (e: Exception) {
        update { copy(redact = redact?.copy(loading = false, error = problemOf(e))) }
    }
}

// ── Ready to send ──

/** Priced offers still to go and sent ones waiting for the client's answer. */
fun AppViewModel.loadToSend() {
    update { copy(toSend = (toSend ?: ToSendState()).copy(loading = true, error = null)) }
    viewModelScope.launch {
        try {
            val offers = api.toSend().offers
            update { copy(toSend = (toSend ?: ToSendState()).copy(offers = offers, loading = false)) }
            dropSent { sent -> offers.any { it.id == sent.offerId } }
        } catch (e: Exception) {
            update { copy(toSend = (toSend ?: ToSendState()).copy(loading = false, error = problemOf(e))) }
        }
    }
}

/** The client's name typed for an offer found before a buyer. */
fun AppViewModel.nameBuyer(offerId: String, name: String) = update {
    copy(toSend = toSend?.copy(naming = toSend.naming + (offerId to name)))
}

/** Downloads the picked files into the cache and hands them, with the offer text, to another app. */
fun AppViewModel.shareOffer(offer: EditorOfferDto) = handOff(offer.id) {
    Handoff(offer.files.map { download(it) }, offer.offerText.orEmpty(), Handoff.Mode.SHARE)
}

fun AppViewModel.openFile(file: EditorFileDto) = handOff(file.id) {
    Handoff(listOf(download(file)), mode = Handoff.Mode.VIEW)
}

/** Records that the offer went out, with the client's name when it had none. */
fun AppViewModel.markSent(offer: EditorOfferDto) {
    // A blank name sends no fields at all.
    val name = ui.toSend?.naming?.get(offer.id)?.trim().orEmpty()
    moveOffer(
        offer.id, offer.version, "sent", "Sent to the client",
        fields = if (name.isEmpty()) null else buildJsonObject { put("clientName", name) },
    )
}

/** The client said yes: the server makes the deal. */
fun AppViewModel.markAgreed(offer: EditorOfferDto) = moveOffer(offer.id, offer.version, "won", "Client agreed")

/** The client said no; the server wants a reason for it. */
fun AppViewModel.markDeclined(offer: EditorOfferDto) = moveOffer(offer.id, offer.version, "lost", "Client declined", note = "Client declined")

/** Queues the offer's move to [to] at the version it was seen at. */
private fun AppViewModel.moveOffer(
    id: String, version: Int, to: String, fact: String, fields: JsonObject? = null, note: String = "",
) = enqueue(
    QueuedAction(
        id = UUID.randomUUID().toString(),
        kind = QueuedAction.Kind.TRANSITION,
        rowId = "offer:$id",
        offerId = id,
        entity = "offers",
        entityId = id,
        to = to,
        note = note,
        expectedVersion = version,
        fields = fields,
        fact = fact,
    ),
)

/** Runs [build] with [id] marked as preparing, then hands its result to MainActivity. */
private fun AppViewModel.handOff(id: String, build: suspend () -> Handoff) {
    // Only one id is preparing at a time; a second handoff replaces it.
    update { copy(toSend = toSend?.copy(preparing = id)) }
    viewModelScope.launch {
        try {
            val handoff = build()
            update { copy(handoff = handoff, toSend = toSend?.copy(preparing = null)) }
        } catch (e: Exception) {
            update { copy(notice = problemOf(e), toSend = toSend?.copy(preparing = null)) }
        }
    }
}

/** GET files/{id} into the cache under the name the client gets; returns its path. */
private suspend fun AppViewModel.download(file: EditorFileDto): String = withContext(Dispatchers.IO) {
    // Each file gets its own folder, so two files sent under the same name do not overwrite each
    // other.
    val dir = File(getApplication<Application>().cacheDir, "handoff/${file.id}").apply { mkdirs() }
    // The name falls back from sendAs to the file name, then to the id.
    val target = File(dir, file.sendAs.ifBlank { file.name }.ifBlank { file.id })
    api.fileBytes(file.id).use { body -> target.outputStream().use { body.byteStream().copyTo(it) } }
    target.path
}
