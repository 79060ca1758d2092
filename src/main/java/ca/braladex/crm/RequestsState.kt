/*
 * Immutable state of a request list: loaded rows, loading and error status, filter flags, query
 * text, a count and label lookups.
 */
package ca.braladex.crm

import ca.braladex.crm.data.RequestRowDto

/**
 * Defaults describe the state before the first load finishes.
 */
data class RequestsState(
    val requests: List<RequestRowDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val all: Boolean = false,
    val query: String = "",
    val unassigned: Int = 0,
    val itemLabels: Map<String, String> = emptyMap(),
    val offerLabels: Map<String, String> = emptyMap(),
    val opened: Set<String> = emptySet(),
)
