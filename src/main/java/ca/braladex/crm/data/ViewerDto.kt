package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Who the control view was computed for; every field defaults, so ControlDto can start empty. */
@Serializable
data class ViewerDto(
    val id: String = "",
    val role: String = "",
    val department: String? = null,
)
