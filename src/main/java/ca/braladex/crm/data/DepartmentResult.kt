package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The department standing as saved; missing fields decode to defaults. */
@Serializable
data class DepartmentResult(
    val id: String = "",
    val department: String? = null,
    val isDepartmentHead: Boolean = false,
)
