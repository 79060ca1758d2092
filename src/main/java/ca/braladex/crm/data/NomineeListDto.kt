package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A missing "nominees" key decodes to an empty list. */
@Serializable
data class NomineeListDto(
    val nominees: List<NomineeCardDto> = emptyList(),
)
