package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * A list of requests. The state labels map each code to its text.
 */
@Serializable
data class RequestListDto(
    val requests: List<RequestRowDto> = emptyList(),
    val scope: String = "open",
    val unassigned: Int = 0,
    val itemStateLabels: Map<String, String> = emptyMap(),
    val offerStateLabels: Map<String, String> = emptyMap(),
)
