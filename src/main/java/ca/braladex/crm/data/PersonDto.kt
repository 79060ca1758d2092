package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** One account on the people page: its seat, its department standing and its granted rights. */
@Serializable
data class PersonDto(
    val id: String,
    val name: String,
    val email: String = "",
    val role: String = "",
    val department: String? = null,
    val isDepartmentHead: Boolean = false,
    val isActive: Boolean = true,
    val permissions: List<String> = emptyList(),
)
