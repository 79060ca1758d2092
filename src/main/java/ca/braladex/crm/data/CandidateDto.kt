/*
 * Serializable candidate record: when role, open or overdue are absent from the input, they decode
 * to an empty string or zero.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CandidateDto(
    val id: String,
    val name: String,
    val role: String = "",
    val open: Int = 0,
    val overdue: Int = 0,
)
