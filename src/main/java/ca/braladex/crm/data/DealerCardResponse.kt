/*
 * Serializable payload pairing one dealer card with its contact tag kinds; missing tags decode as
 * an empty list.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealerCardResponse(
    val dealer: DealerCardDto,
    val tags: List<ContactTagKindDto> = emptyList(),
)
