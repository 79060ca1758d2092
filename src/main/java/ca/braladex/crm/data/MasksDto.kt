/*
 * Serializable record of a file's masks, page count and redactable flag; every field has a
 * default.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class MasksDto(
    val fileId: String = "",
    val redactable: Boolean = false,
    val pages: Int = 1,
    val masks: List<MaskDto> = emptyList(),
)
