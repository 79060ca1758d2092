package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Request terms: the priority codes, incoterms, supported currencies
 * and the search-country defaults.
 */
@Serializable
data class RequestTermsDto(
    val priorities: List<CatalogueItemDto> = emptyList(),
    val priorityDefault: String = "",
    val incoterms: List<CatalogueItemDto> = emptyList(),
    val currencies: List<String> = emptyList(),
    val currencyDefault: String = "",
    val searchCountriesDefault: List<String> = emptyList()
)
