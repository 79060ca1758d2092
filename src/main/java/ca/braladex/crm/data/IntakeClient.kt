package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The client of a new request: an existing one by id, or a new one by name and contacts. */
@Serializable
data class IntakeClient(
    val id: String? = null,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
)
