/*
 * Serializable filled rectangle on a page; coordinates are required, while page and fill have
 * defaults.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class MaskDto(
    val page: Int = 0,
    val x: Double, val y: Double, val w: Double, val h: Double,
    val fill: String = "white",
)
