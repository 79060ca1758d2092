/*
 * Serializable key and label pair; both default to empty strings when absent from decoded input.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class MissingFieldDto(
    val key: String = "",
    val label: String = ""
)
