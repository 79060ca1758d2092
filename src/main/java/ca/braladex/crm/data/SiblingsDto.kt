/*
 * Holds three serializable counts (won, in progress, cancelled), each zero when the field is
 * absent.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class SiblingsDto(
    val won: Int = 0,
    val inProgress: Int = 0,
    val cancelled: Int = 0
)
