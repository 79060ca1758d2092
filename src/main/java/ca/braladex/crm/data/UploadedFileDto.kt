package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** An uploaded file, identified by [id]. */
@Serializable
data class UploadedFileDto(
    val id: String,
    val name: String = "",
    val kind: String = "",
)
