package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Référence à une offre : identifiant, état et référence affichée. */
@Serializable
data class OfferRefDto(val id: String, val state: String = "", val reference: String = "")
