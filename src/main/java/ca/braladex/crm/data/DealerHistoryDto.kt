package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * One row of the dealer's deal history.
 */
@Serializable
data class DealerHistoryDto(
    val offerId: String = "",
    val reference: String = "",
    val vehicle: String = "",
    val state: String = "",
    val stateLabel: String = "",
    val purchasePrice: Double? = null,
    val purchaseCurrency: String? = null,
    val at: String = "",
    val outcome: String? = null,
    val outcomeLabel: String? = null,
)
