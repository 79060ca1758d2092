package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The codes a failure can be recorded with. */
@Serializable
data class FailureReasonsDto(val reasons: List<FailureReasonDto> = emptyList())
