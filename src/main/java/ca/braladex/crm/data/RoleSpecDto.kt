package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A role a person can be seated in; its department and whether it takes capabilities. */
@Serializable
data class RoleSpecDto(
    val key: String,
    val label: String,
    val department: String? = null,
    val takesCapabilities: Boolean = false,
)
