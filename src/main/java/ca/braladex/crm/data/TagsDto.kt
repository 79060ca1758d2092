/*
 * Serializable list of ContactTagDto; a missing tags field decodes as empty.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable data class TagsDto(val tags: List<ContactTagDto> = emptyList())
