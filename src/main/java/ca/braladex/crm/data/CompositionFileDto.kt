package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** One attachment of the composition, with its place [sortOrder] and its state [shared]. */
@Serializable
data class CompositionFileDto(
    val id: String,
    val shared: Boolean,
    val sortOrder: Int = 0,
)
