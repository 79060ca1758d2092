/*
 * Serializable record of id, role, label, permissions, name and email; every field has a default,
 * so absent keys decode as empty or null.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(
    val id: String = "",
    val role: String = "",
    val roleLabel: String = "",
    val permissions: List<String> = emptyList(),
    val name: String? = null,
    val email: String? = null
)
