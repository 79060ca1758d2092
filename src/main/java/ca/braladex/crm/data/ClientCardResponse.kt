package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Fiche client accompagnée de ses étiquettes de contact.
 */
@Serializable
data class ClientCardResponse(
    val client: ClientCardDto,
    val tags: List<ContactTagKindDto> = emptyList(),
)
