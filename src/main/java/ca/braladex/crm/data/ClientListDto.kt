/*
 * Serializable wrapper for a client list; a missing clients field decodes as empty.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientListDto(
    val clients: List<ClientDto> = emptyList()
)
