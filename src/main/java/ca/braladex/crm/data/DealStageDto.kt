/*
 * Pairs a required state string with an optional at value, null when omitted.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealStageDto(
    val state: String,
    val at: String? = null
)
