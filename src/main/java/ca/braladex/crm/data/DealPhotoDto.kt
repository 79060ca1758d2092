/*
 * Holds one deal photo's serialized metadata; only id must be present when decoding.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealPhotoDto(
    val id: String,
    val name: String = "",
    val dealState: String? = null,
    val uploadedAt: String = "",
    val shared: Boolean = false
)
