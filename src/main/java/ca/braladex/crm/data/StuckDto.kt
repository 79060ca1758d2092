package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * An item stuck at a stage. [standingMinutes] is the elapsed time and [normMinutes] the norm,
 * both in minutes.
 */
@Serializable
data class StuckDto(
    val entity: String,
    val entityId: String,
    val reference: String,
    val vehicle: String,
    val stage: String,
    val ownerId: String? = null,
    val ownerName: String,
    val days: Int,
    val standingMinutes: Int = 0,
    val normMinutes: Int = 20160,
    val waitingFor: String,
    val side: String = "supply",
    val department: String = "supply",
    val queue: String? = null,
    val progress: ProgressDto? = null,
    val remindedAt: String? = null,
    val assignTo: String? = null,
    val reassignTo: String? = null,
    val positions: List<PositionDto>? = null,
    val dealId: String? = null,
)
