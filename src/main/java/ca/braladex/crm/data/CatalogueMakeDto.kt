/*
 * Serializable vehicle make entry with optional logo, nested models and trim names.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Fields missing when decoding take these defaults, so kind becomes "car".
 */
@Serializable
data class CatalogueMakeDto(
    val name: String,
    val logo: String? = null,
    val models: List<CatalogueModelDto> = emptyList(),
    val trims: List<String> = emptyList(),
    val kind: String = "car",
)
