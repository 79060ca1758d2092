package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A quick tag set on a contact; its label comes from the matching [ContactTagKindDto]. */
@Serializable
data class ContactTagDto(val key: String)
