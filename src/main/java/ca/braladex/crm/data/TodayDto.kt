package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Today's tasks in three buckets; counts stay null when the server sends none, shown as a dash. */
@Serializable
data class TodayDto(
    val counts: CountsDto? = null,
    val overdue: List<TaskDto> = emptyList(),
    val today: List<TaskDto> = emptyList(),
    val later: List<TaskDto> = emptyList(),
)
