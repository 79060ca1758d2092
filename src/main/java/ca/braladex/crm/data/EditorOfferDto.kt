/*
 * Holds one offer as a kotlinx.serialization data class; only id is required, so input missing any
 * other field still decodes, using the defaults.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Purchase and sale prices and their currencies are separate nullable fields, so a price can be
 * present without a currency.
 */
@Serializable
data class EditorOfferDto(
    val id: String,
    val version: Int = 1,
    val state: String = "",
    val reference: String = "",
    val vehicle: String = "",
    val clientName: String? = null,
    val buyerName: String = "",
    val purchasePrice: Double? = null,
    val purchaseCurrency: String? = null,
    val dealerName: String? = null,
    val waitingDays: Int = 0,
    val offerText: String? = null,
    val finalPrice: Double? = null,
    val saleCurrency: String? = null,
    val files: List<EditorFileDto> = emptyList(),
)
