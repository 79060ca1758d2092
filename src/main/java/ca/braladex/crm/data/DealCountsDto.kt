package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Deal totals by status.
 */
@Serializable
data class DealCountsDto(
    val total: Int = 0,
    val open: Int = 0,
    val done: Int = 0,
    val failed: Int = 0,
)
