/*
 * Holds one dealer's card data (identity, location, counters, tags, contacts, notes and history)
 * as a serializable value for transfer.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding, and a payload missing either fails; other absent
 * fields fall back to null, zero or an empty list.
 */
@Serializable
data class DealerCardDto(
    val id: String,
    val name: String,
    val country: String? = null,
    val city: String? = null,
    val owner: String? = null,
    val offers: Int = 0,
    val deals: Int = 0,
    val lastSeenAt: String? = null,
    val tags: List<String> = emptyList(),
    val address: String? = null,
    val website: String? = null,
    val notes: String? = null,
    val contacts: List<DealerContactDto> = emptyList(),
    val noteList: List<ContactNoteDto> = emptyList(),
    val tagList: List<ContactTagDto> = emptyList(),
    val history: List<DealerHistoryDto> = emptyList()
)
