package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires id and name; missing type, phone or email take their defaults.
 */
@Serializable
data class ClientDto(
    val id: String,
    val name: String,
    val type: String = "",
    val phone: String? = null,
    val email: String? = null
)
