package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** One deal in the Deals list; the state is a key into the list's stage labels and path. */
@Serializable
data class DealRowDto(
    val id: String,
    val state: String = "",
    val reference: String = "",
    val vehicle: String = "",
    val clientName: String? = null,
    val salesName: String = "",
    val standingDays: Int = 0,
)
