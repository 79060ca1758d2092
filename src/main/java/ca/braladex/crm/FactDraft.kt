/*
 * Holds the serializable state of one draft, with its photos, recipient, flags and error; a new
 * random idempotencyKey is made only when no key is passed, so copy() keeps the same key.
 */
package ca.braladex.crm

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * State of the draft being edited. Serializable. The `idempotencyKey` is made once
 * per draft.
 */
@Serializable
data class FactDraft(
    val rowId: String,
    val entity: String,
    val entityId: String,
    val taskTitle: String,
    val reference: String,
    val vehicle: String,
    val date: String,
    val note: String = "",
    val photos: List<PhotoShot> = emptyList(),
    val to: String = "",
    val requiredPhotos: Int = 0,
    val expectedVersion: Int? = null,
    val blocker: String? = null,
    val shotOf: String = "",
    val confirmLabel: String = "",
    val loading: Boolean = true,
    val sending: Boolean = false,
    val error: String? = null,
    val idempotencyKey: String = UUID.randomUUID().toString(),
) {
    /**
     * For example, with requiredPhotos 2 and one photo this is false; with the default of 0 it is
     * true once `to` is non-empty.
     */
    val ready get() = photos.size >= requiredPhotos && to.length > 0
    /**
     * True with any photo, or with a note that has a non-space character; a note of only spaces
     * gives false.
     */
    val filled get() = photos.isNotEmpty() || note.isNotBlank()
}
