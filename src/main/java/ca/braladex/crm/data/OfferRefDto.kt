package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Référence à une offre : identifiant et état. */
@Serializable
data class OfferRefDto(val id: String, val state: String = "")
