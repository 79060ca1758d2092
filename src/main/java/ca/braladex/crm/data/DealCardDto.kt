package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so kotlinx.serialization can decode a payload that omits
 * any of them; with the default Json settings, unknown keys still fail decoding. Absent lists and
 * maps become empty, absent nullable fields null, and version, position and positionsInRequest
 * start at 1 rather than 0. Because it is a data class, equality and copy cover all fields,
 * including the nested lists.
 */
@Serializable
data class DealCardDto(
    val id: String,
    val state: String = "",
    val version: Int = 1,
    val reference: String = "",
    val vehicle: String = "",
    val standingDays: Int = 0,
    val salesName: String = "",
    val deliveryAddress: String? = null,
    val failureReason: String? = null,
    val failedBy: String? = null,
    val failedAt: String? = null,
    /** The car's position in the request. */
    val position: Int = 1,
    val positionsInRequest: Int = 1,
    /** Exterior colour. */
    val exteriorColor: String? = null,
    /** Destination country. */
    val destinationCountry: String? = null,
    val siblings: SiblingsDto = SiblingsDto(),
    val stages: List<DealStageDto> = emptyList(),
    val photos: List<DealPhotoDto> = emptyList(),
    /** Number of photos shared. */
    val sharedPhotos: Int = 0,
    val papers: List<PaperDto> = emptyList(),
    val offerText: String? = null,
    val clientName: String? = null,
    val finalPrice: Double? = null,
    val currency: String? = null,
    val pricedBy: String? = null,
    val pricedAt: String? = null,
    /** Purchase price, if there is one. */
    val purchasePrice: Double? = null,
    /** Currency of the purchase price. */
    val purchaseCurrency: String? = null,
    val dealerId: String? = null,
    val dealerName: String? = null,
    /** The dealer's country. */
    val dealerCountry: String? = null,
    val buyerName: String? = null,
    val exchangeRate: Double? = null,
    /** Date of the exchange rate. */
    val exchangeRateDate: String? = null,
    val margin: Double? = null,
    val shipment: ShipmentDto? = null,
    /** Stage labels, full and short, by stage key. */
    val stageLabels: Map<String, String> = emptyMap(),
    val stageShortLabels: Map<String, String> = emptyMap(),
)
