/*
 * Serializable key and label pair; both fields are required when decoding.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DepartmentDto(val key: String, val label: String)
