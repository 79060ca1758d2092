package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A person cars are registered to, with their identity documents. Only id and name are required. */
@Serializable
data class NomineeCardDto(
    val id: String,
    val name: String,
    val company: String? = null,
    val country: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val documents: List<NomineeDocumentDto> = emptyList(),
)
