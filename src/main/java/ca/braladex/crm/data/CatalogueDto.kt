package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The vehicle book: makes, vehicle kinds, the popular makes and the request terms. */
@Serializable
data class CatalogueDto(
    val makes: List<CatalogueMakeDto> = emptyList(),
    val kinds: List<VehicleKindDto> = emptyList(),
    val popular: List<String>? = null,
    val terms: RequestTermsDto = RequestTermsDto(),
)
