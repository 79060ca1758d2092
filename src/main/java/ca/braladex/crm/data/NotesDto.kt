package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The contact's notes after one is added, newest first. */
@Serializable
data class NotesDto(val notes: List<ContactNoteDto> = emptyList())
