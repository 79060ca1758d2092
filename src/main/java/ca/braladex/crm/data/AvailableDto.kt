/*
 * Holds a state with its optional version and transitions; only state must be present when
 * decoding.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class AvailableDto(
    val state: String,
    val version: Int? = null,
    val transitions: List<TransitionOptionDto> = emptyList()
)
