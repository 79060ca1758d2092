package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** One vehicle position of a request, with its offers and, once won, its deal. */
@Serializable
data class RequestItemDto(
    val id: String,
    val position: Int = 1,
    val vehicle: String = "",
    val state: String = "",
    val assignee: String? = null,
    val colour: String? = null,
    val dealId: String? = null,
    val canCancel: Boolean = false,
    val closeReason: String? = null,
    val offerRefs: List<OfferRefDto> = emptyList(),
)
