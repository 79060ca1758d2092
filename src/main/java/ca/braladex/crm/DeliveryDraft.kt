package ca.braladex.crm

import kotlinx.serialization.Serializable

/**
 * An in-progress delivery address and note for one row, keyed by its row id.
 */
@Serializable
data class DeliveryDraft(
    val rowId: String,
    val dealId: String,
    val reference: String,
    val vehicle: String,
    /** Free-text delivery address. */
    val address: String = "",
    /** Free-text delivery note. */
    val note: String = "",
    /** True while the draft is being sent. */
    val sending: Boolean = false,
    val error: String? = null,
) {
    /**
     * Whitespace-only addresses don't count, so a draft becomes ready only once the address has a
     * non-blank character; the note alone never makes it ready, though it does make the draft
     * filled.
     */
    val ready: Boolean get() = address.isNotBlank()
    val filled: Boolean get() = address.isNotBlank() || note.isNotBlank()
}
