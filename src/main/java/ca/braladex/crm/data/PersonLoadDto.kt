package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * One row of the workload rollup: how loaded a person is, with their open and
 * overdue counts and the age in days of their oldest open item.
 */
@Serializable
data class PersonLoadDto(
    val id: String,
    val name: String,
    val role: String = "",
    val department: String? = null,
    val open: Int = 0,
    val overdue: Int = 0,
    val oldestDays: Int = 0,
)
