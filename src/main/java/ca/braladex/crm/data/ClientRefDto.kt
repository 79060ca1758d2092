/*
 * Serializable id and name pair; missing fields decode as empty strings.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientRefDto(
    val id: String = "",
    val name: String = ""
)
