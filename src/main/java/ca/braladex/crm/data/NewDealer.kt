package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A dealer added from the offer form, where only the typed name is known. */
@Serializable
data class NewDealer(val name: String, val country: String? = null)
