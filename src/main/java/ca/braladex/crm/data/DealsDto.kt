/*
 * Serializable deals payload of rows, counts, stage labels and stage path; absent keys take their
 * defaults, with scope falling back to "open".
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealsDto(
    val deals: List<DealRowDto> = emptyList(),
    val counts: DealCountsDto = DealCountsDto(),
    val scope: String = "open",
    val stageLabels: Map<String, String> = emptyMap(),
    val stagePath: List<String> = emptyList(),
)
