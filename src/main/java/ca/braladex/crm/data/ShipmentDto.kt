/*
 * Carries an optional VIN and its label; absent serialized fields take these defaults.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentDto(
    val vin: String? = null,
    val vinLabel: String = "VIN"
)
