package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A person's department (null for none) and whether they head it. */
@Serializable
data class DepartmentRequest(val department: String?, val isDepartmentHead: Boolean = false)
