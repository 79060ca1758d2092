/*
 * Serializable payload carrying a delivery address plus notes, which default to null when omitted.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryRequest(
    val address: String,
    val notes: String? = null,
)
