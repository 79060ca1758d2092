/*
 * Serializable request holding optional offer text and attachment entries, both defaulting when
 * absent.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CompositionRequest(
    val offerText: String? = null,
    val files: List<CompositionFileDto> = emptyList(),
)
