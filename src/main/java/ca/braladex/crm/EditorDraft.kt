package ca.braladex.crm

import ca.braladex.crm.data.EditorFileDto
import kotlinx.serialization.Serializable

/** Draft of the editor screen. */
@Serializable
data class EditorDraft(
    val offerId: String,
    val reference: String = "",
    val vehicle: String = "",
    val clientName: String? = null,
    val purchaseLine: String = "",
    val offerText: String = "",
    val finalPrice: String = "",
    val currency: String = "USD",
    val version: Int = 1,
    val files: List<EditorFileDto> = emptyList(),
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
) {
    /** A valid final price AND at least one shared file. */
    val canRelease: Boolean
        get() = finalPrice.trim().toDoubleOrNull() != null && files.any { it.shared }
}
