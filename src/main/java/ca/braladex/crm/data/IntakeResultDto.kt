/*
 * Serializable intake result holding identifiers and positions; every field defaults to empty, so
 * missing keys still decode.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class IntakeResultDto(
    val requestId: String = "",
    val reference: String = "",
    val clientId: String = "",
    val items: List<PositionDto> = emptyList(),
)
