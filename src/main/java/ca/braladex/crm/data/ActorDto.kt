package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The current actor and what they may do. */
@Serializable
data class ActorDto(
    val id: String,
    val role: String,
    val roleLabel: String = "",
    val capabilities: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
)
