/*
 * Holds three integer tallies (total, overdue and unassigned) as a kotlinx-serializable data class
 * with field-wise equality.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable data class CountsDto(val total: Int, val overdue: Int, val unassigned: Int)
