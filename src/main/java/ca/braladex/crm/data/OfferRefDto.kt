package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A reference to an offer: id, state and the reference shown. */
@Serializable
data class OfferRefDto(val id: String, val state: String = "", val reference: String = "")
