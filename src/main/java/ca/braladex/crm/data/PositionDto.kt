package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * A position entry: its id, its numeric position and its display label.
 */
@Serializable
data class PositionDto(
    val id: String,
    val position: Int,
    val label: String,
)
