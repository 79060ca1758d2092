/*
 * Holds one offer record as an immutable value that kotlinx.serialization can read from and write
 * to structured data, with nested documents, progress and previous-attempt details.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Only id and state have no default, so input must supply them. Every other field falls back to
 * its default when absent: an input holding just id and state decodes with version 1, attempt 1,
 * an empty documents list, blank labels, zero counts and null for each optional vehicle, dealer
 * and sale detail.
 */
@Serializable
data class OfferDto(
    val id: String,
    val state: String,
    val stateLabel: String = "",
    val version: Int = 1,
    val reference: String = "",
    val position: Int = 0,
    val positionsInRequest: Int = 0,
    val vehicle: String = "",
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val exteriorColor: String? = null,
    val interiorColor: String? = null,
    val mileage: Int? = null,
    val engineHours: Int? = null,
    val vehicleClass: String? = null,
    val vin: String? = null,
    val purchasePrice: Double? = null,
    val purchaseCurrency: String? = null,
    val hullLength: String? = null,
    val engine: String? = null,
    val options: String? = null,
    val dealerId: String? = null,
    val dealerName: String? = null,
    val dealerCountry: String? = null,
    val dealerContact: String? = null,
    val dealerNotes: String? = null,
    val deliveryEstimate: String? = null,
    val documents: List<OfferDocumentDto> = emptyList(),
    val progress: ProgressDto? = null,
    val attempt: Int = 1,
    val previousAttempt: PreviousAttemptDto? = null,
    val buyerName: String = "",
    val standingDays: Int = 0,
    val destinationCountry: String? = null,
    val competingOffers: Int = 0,
    val closeReason: String? = null,
    val clientName: String? = null,
    val finalPrice: Double? = null,
    val saleCurrency: String? = null,
)
