/*
 * Serializable wrapper holding only a mask list; with no default, decoding requires the masks
 * field.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class MasksRequest(val masks: List<MaskDto>)
