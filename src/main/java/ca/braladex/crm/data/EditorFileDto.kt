package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Editor file. */
@Serializable
data class EditorFileDto(
    val id: String,
    val name: String = "",
    val kind: String = "",
    val sizeBytes: Long = 0,
    val shared: Boolean = false,
    val sortOrder: Int = 0,
    val sendAs: String = "",
    val title: String = "",
)
