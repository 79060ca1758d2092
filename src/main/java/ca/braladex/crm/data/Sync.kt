package ca.braladex.crm.data

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Wraps a string as a text/plain body, usable as one multipart form field.
 */
private fun String.part(): RequestBody = toRequestBody("text/plain".toMediaType())

/**
 * Drains the offline queue against the server, in the order the actions were queued.
 *
 * Each action ends up sent, refused by the server (kept with the server's reason), or left
 * for a later pass when the server could not be reached.
 *
 * All drains share one lock, so only one runs at a time.
 */
class Sync(private val api: BralaDexApi, private val queue: ActionQueue) {

    data class Result(val sent: Int, val failed: Int, val left: Int)

    /**
     * @param onProgress called after each action is sent, with (sent, total).
     */
    suspend fun drain(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Result =
        gate.withLock {
            var sent = 0
            var failed = 0
            // Only what is waiting to be delivered: unsent, and not already refused. A refused
            // action is not re-attempted on its own.
            val pending = queue.all().filter { !it.sent && it.failure == null }
            for (action in pending) {
                when (val outcome = send(action)) {
                    Outcome.SENT -> {
                        sent++
                        queue.replace(action.copy(sent = true))
                        // Progress counts only sent actions, so refused ones never move it and it
                        // can end below the total.
                        onProgress(sent, pending.size)
                    }
                    is Outcome.REFUSED -> {
                        failed++
                        queue.replace(action.copy(failure = outcome.message))
                    }
                    // The server could not be reached: stop this pass, and the rest stays
                    // queued for next time.
                    Outcome.RETRY -> {
                        // Left counts the action that hit RETRY and everything after it; for
                        // example 10 pending with 3 sent and 1 refused gives left = 6.
                        return@withLock Result(sent, failed, pending.size - sent - failed)
                    }
                }
            }
            // Reaching here means every pending action was either sent or refused.
            Result(sent, failed, left = 0)
        }

    private sealed interface Outcome {
        data object SENT : Outcome
        /** The server said no; carries the message to show for it. */
        data class REFUSED(val message: String) : Outcome
        data object RETRY : Outcome
    }

    private suspend fun send(action: QueuedAction): Outcome = try {
        when (action.kind) {
            QueuedAction.Kind.FACT -> {
                // The photos are uploaded before the transition is applied.
                for ((i, path) in action.photos.withIndex()) {
                    val file = File(path)
                    // A photo whose file no longer exists is skipped silently; the action can
                    // still count as sent without it.
                    if (file.exists()) {
                        api.uploadFile(
                            key = "${action.id}-photo-$i",
                            file = MultipartBody.Part.createFormData(
                                "file", file.name,
                                file.asRequestBody("image/jpeg".toMediaType()),
                            ),
                            entityKind = action.entity.part(),
                            entityId = action.entityId.part(),
                            kind = "photo".part(),
                            dealState = action.to.part(),
                            visibility = "internal".part(),
                        )
                    }
                }
                api.applyTransition(
                    action.entity, action.entityId, action.id,
                    TransitionRequest(
                        to = action.to, reason = action.note.ifBlank { null },
                        expectedVersion = action.expectedVersion,
                        fields = action.fields,
                    ),
                )
            }
            QueuedAction.Kind.TRANSITION -> api.applyTransition(
                action.entity, action.entityId, action.id,
                TransitionRequest(
                    to = action.to, reason = action.note.ifBlank { null },
                    reasonCode = action.reasonCode.ifBlank { null },
                    expectedVersion = action.expectedVersion,
                    assigneeId = action.assigneeId.ifBlank { null },
                    fields = action.fields,
                ),
            )
            QueuedAction.Kind.COMMENT -> api.addComment(action.entityId, NewComment(action.note))
            QueuedAction.Kind.CONTACT_NOTE -> api.addContactNote(action.entity, action.entityId, NewNote(action.note))
            QueuedAction.Kind.REMIND -> api.remind(ReminderRequest(action.entity, action.entityId))
            QueuedAction.Kind.DELIVERY -> api.recordDelivery(
                action.entityId, DeliveryRequest(address = action.address, notes = action.note.ifBlank { null }),
            )
            // An attach with no photos, or none left on disk, sends nothing yet still reports
            // SENT.
            QueuedAction.Kind.ATTACH -> {
                // Each page is uploaded as its own file.
                for ((i, path) in action.photos.withIndex()) {
                    val file = File(path)
                    if (file.exists()) {
                        api.uploadFile(
                            key = "${action.id}-paper-$i",
                            file = MultipartBody.Part.createFormData(
                                "file", file.name,
                                file.asRequestBody("image/jpeg".toMediaType()),
                            ),
                            entityKind = action.entity.part(),
                            entityId = action.entityId.part(),
                            kind = action.fileKind.ifBlank { "photo" }.part(),
                            dealState = null,
                            visibility = "internal".part(),
                        )
                    }
                }
            }
        }
        Outcome.SENT
    } catch (e: HttpException) {
        // Only these codes mark the action refused; any other HTTP status, such as a 5xx, is
        // treated like an unreachable server.
        when (e.code()) {
            422 -> Outcome.REFUSED(blockerOf(e) ?: "Something this needs is missing")
            // 409: the record was changed on the server after this device last saw it.
            409 -> Outcome.REFUSED(blockerOf(e) ?: "Someone changed this first — open it again to see")
            403 -> Outcome.REFUSED("Your role cannot do this")
            404 -> Outcome.REFUSED("This is no longer there")
            else -> Outcome.RETRY
        }
    } catch (e: Exception) {
        // A failure while uploading a photo also lands here, so the transition is not applied and
        // the whole action is tried again later.
        Outcome.RETRY   // any other failure: try again on a later pass
    }

    private fun blockerOf(e: HttpException): String? = e.serverSaid()

    companion object {
        // The lock lives in the companion, so every Sync instance shares it and two drains never
        // interleave, even across instances over the same queue.
        private val gate = Mutex()
    }
}

/** The problem message of an error body (a [ProblemDto]); null when there is none to show. */
internal fun HttpException.serverSaid(): String? =
    runCatching { response()?.errorBody()?.string() }.getOrNull()
        ?.let { body -> runCatching { store.decodeFromString(ProblemDto.serializer(), body).message }.getOrNull() }
        ?.takeIf { it.isNotBlank() }
