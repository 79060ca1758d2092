/*
 * Serializable dealer list with contact tag kinds; missing fields decode as empty lists.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealerListDto(
    val dealers: List<DealerDto> = emptyList(),
    val tags: List<ContactTagKindDto> = emptyList(),
)
