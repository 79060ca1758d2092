/*
 * Serializable delivery record; every field has a default, so decoding tolerates missing fields.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryResult(
    val deliveryAddress: String = "",
    val deliveryNotes: String? = null,
    val collectedAt: String = "",
)
