package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * A client card together with its contact tags.
 */
@Serializable
data class ClientCardResponse(
    val client: ClientCardDto,
    val tags: List<ContactTagKindDto> = emptyList(),
)
