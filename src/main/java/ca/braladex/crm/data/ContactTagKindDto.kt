package ca.braladex.crm.data

import kotlinx.serialization.Serializable

// A kind of contact tag
@Serializable
data class ContactTagKindDto(
    val key: String,
    val label: String,
    val appliesTo: List<String> = emptyList(),
    val tone: String = "neutral",
)
