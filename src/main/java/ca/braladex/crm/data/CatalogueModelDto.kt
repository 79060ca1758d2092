package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * A catalogue model: name, range of years and the "sport" flag.
 */
@Serializable
data class CatalogueModelDto(
    val name: String,
    val years: String = "",
    val sport: Boolean = false,
)
