package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Result of a state transition: source state, target state, version and effects.
 */
@Serializable
data class TransitionResultDto(
    val from: String = "",
    val to: String = "",
    val version: Int = 0,
    val effects: List<String> = emptyList(),
)
