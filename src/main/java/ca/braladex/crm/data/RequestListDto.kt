package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Lista de pedidos. Os rótulos de estado associam cada código ao seu texto.
 */
@Serializable
data class RequestListDto(
    val requests: List<RequestRowDto> = emptyList(),
    val scope: String = "open",
    val unassigned: Int = 0,
    val itemStateLabels: Map<String, String> = emptyMap(),
    val offerStateLabels: Map<String, String> = emptyMap(),
)
