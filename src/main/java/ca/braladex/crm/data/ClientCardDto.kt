package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The client card: contact details, notes, quick tags and request history, as on the dealer card. */
@Serializable
data class ClientCardDto(
    val id: String,
    val name: String,
    val type: String = "",
    val phone: String? = null,
    val email: String? = null,
    val owner: String? = null,
    val country: String? = null,
    val noteList: List<ContactNoteDto> = emptyList(),
    val tagList: List<ContactTagDto> = emptyList(),
    val history: List<ClientHistoryDto> = emptyList(),
)
