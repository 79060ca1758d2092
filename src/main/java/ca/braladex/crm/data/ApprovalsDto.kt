/*
 * Holds an approvals payload; every field has a default, so absent keys decode as empty or zero.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalsDto(
    val offers: List<OfferDto> = emptyList(),
    val reviewedToday: Int = 0,
    val total: Int = 0
)
