/*
 * Serializable record of one client history entry, with a request's reference, vehicle and state,
 * plus an optional deal outcome and price.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys, and absent deal fields become null.
 */
@Serializable
data class ClientHistoryDto(
    val reference: String = "",
    val vehicle: String = "",
    val state: String = "",
    val stateLabel: String = "",
    val requestedAt: String = "",
    val dealState: String? = null,
    val dealStateLabel: String? = null,
    val finalPrice: Double? = null,
    val saleCurrency: String? = null,
)
