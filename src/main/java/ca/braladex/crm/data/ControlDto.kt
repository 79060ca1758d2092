/*
 * Serializable snapshot of a control view; every property has a default, so kotlinx.serialization
 * can decode payloads that leave fields out.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class ControlDto(
    val summary: List<SummaryDto> = emptyList(),
    val stuck: List<StuckDto> = emptyList(),
    val candidates: List<CandidateDto> = emptyList(),
    val pool: List<StuckDto> = emptyList(),
    val drafts: List<StuckDto> = emptyList(),
    /** Workload grouped by person. */
    val byPerson: List<PersonLoadDto> = emptyList(),
    val unassigned: Int = 0,
    val viewer: ViewerDto = ViewerDto(),
    val scope: String = "all",
)
