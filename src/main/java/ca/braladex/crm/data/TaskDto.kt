/*
 * Holds one task record for kotlinx serialization; six fields are required, and the rest fall back
 * to null, false or zero.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Decoding throws if any field without a default is absent from the input.
 */
@Serializable
data class TaskDto(
    val id: String,
    val entity: String,
    val entityId: String,
    val title: String,
    val reference: String,
    val vehicle: String,
    val ownerId: String? = null,
    val dueAt: String? = null,
    val overdue: Boolean = false,
    val standingDays: Int = 0,
    val groupedPositions: List<PositionDto>? = null,
    val progress: ProgressDto? = null,
    val handover: HandoverDto? = null,
)
