/*
 * Serializable wrapper for editor offers; an absent offers field decodes as empty.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class OfferQueueDto(val offers: List<EditorOfferDto> = emptyList())
