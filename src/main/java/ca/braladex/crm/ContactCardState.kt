package ca.braladex.crm

import ca.braladex.crm.data.ContactNoteDto
import ca.braladex.crm.data.ContactTagKindDto

/** Everything the contact card shows. */
data class ContactCardState(
    val kind: ContactKind,
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val facts: List<Pair<String, String>> = emptyList(),
    val people: List<String> = emptyList(),
    val tags: Set<String> = emptySet(),
    val allTags: List<ContactTagKindDto> = emptyList(),
    val notes: List<ContactNoteDto> = emptyList(),
    val history: List<Pair<String, String>> = emptyList(),
    val saying: String = "",
    val loading: Boolean = true,
    val error: String? = null,
) {
    /** False for nominees, true for every other kind. */
    val talkable: Boolean get() = kind != ContactKind.NOMINEES
}
