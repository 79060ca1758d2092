package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Reason for a failure: a code with its display label. */
@Serializable
data class FailureReasonDto(
    val code: String = "",
    val label: String = "",
)
