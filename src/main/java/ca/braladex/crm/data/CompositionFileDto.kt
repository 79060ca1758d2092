package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Une pièce jointe de la composition, avec son rang [sortOrder] et son état [shared]. */
@Serializable
data class CompositionFileDto(
    val id: String,
    val shared: Boolean,
    val sortOrder: Int = 0,
)
