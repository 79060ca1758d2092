package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Modèle du catalogue : nom, plage d'années et indicateur « sport ».
 */
@Serializable
data class CatalogueModelDto(
    val name: String,
    val years: String = "",
    val sport: Boolean = false,
)
