/*
 * Serializable key and label pair: when means is absent from the input, it decodes as an empty
 * string.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CapabilitySpecDto(
    val key: String,
    val label: String,
    val means: String = "",
)
