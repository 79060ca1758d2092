package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A note on a contact; `when` needs backticks in Kotlin, the JSON key stays "when". */
@Serializable
data class ContactNoteDto(
    val id: String = "",
    val author: String = "",
    val body: String = "",
    val `when`: String = "",
)
