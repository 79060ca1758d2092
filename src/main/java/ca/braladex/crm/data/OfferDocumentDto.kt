package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; the other strings fall back to empty when absent from the payload, size and
 * type to null.
 */
@Serializable
data class OfferDocumentDto(
    val id: String,
    val name: String = "",
    val kind: String = "",
    val uploadedByName: String = "",
    val uploadedAt: String = "",
    val size: Long? = null,
    val fileType: String? = null,
)
