/*
 * Serializable option for one transition target; when ready or blockers are omitted, it decodes as
 * not ready with no blockers.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class TransitionOptionDto(
    val to: String,
    val label: String,
    val ready: Boolean = false,
    val blockers: List<BlockerDto> = emptyList(),
)
