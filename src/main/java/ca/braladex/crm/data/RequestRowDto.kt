package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Row for a request, with its client reference and items.
 */
@Serializable
data class RequestRowDto(
    val id: String,
    val reference: String = "",
    val createdAt: String = "",
    val createdBy: String = "",
    val client: ClientRefDto? = null,
    val clientHidden: Boolean = false,
    val clientOwner: String? = null,
    val priority: String = "medium",
    val deadline: String? = null,
    val destinationCountry: String? = null,
    val destinationPort: String? = null,
    val incoterms: String? = null,
    val searchCountries: List<String> = emptyList(),
    val targetPrice: Double? = null,
    val targetCurrency: String? = null,
    val notes: String? = null,
    val items: List<RequestItemDto> = emptyList(),
    val standing: String = "",
)
