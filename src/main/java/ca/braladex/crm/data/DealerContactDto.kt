/*
 * Serializable dealer contact record; missing id and name decode as empty strings, and missing
 * role, phone, email and messenger as null.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealerContactDto(
    val id: String = "",
    val name: String = "",
    val role: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val messenger: String? = null,
)
