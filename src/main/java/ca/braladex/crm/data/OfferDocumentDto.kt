package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; the other fields fall back to empty strings when absent from the payload.
 */
@Serializable
data class OfferDocumentDto(
    val id: String,
    val name: String = "",
    val kind: String = "",
    val uploadedByName: String = "",
    val uploadedAt: String = ""
)
