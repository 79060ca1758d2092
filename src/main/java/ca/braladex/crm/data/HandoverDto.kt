package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A task another person can take over: the transition that assigns it and who holds it now. */
@Serializable
data class HandoverDto(
    val assignTo: String? = null,
    val ownerName: String = "",
)
