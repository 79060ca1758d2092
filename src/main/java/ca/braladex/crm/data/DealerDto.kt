/*
 * Serializable dealer record; missing country and city decode as null, offers and deals as zero.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DealerDto(
    val id: String,
    val name: String,
    val country: String? = null,
    val city: String? = null,
    val offers: Int = 0,
    val deals: Int = 0,
)
