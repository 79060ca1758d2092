package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** One line of a deal's history; `when` needs backticks, the JSON key stays "when". */
@Serializable
data class HistoryEntryDto(
    val what: String = "",
    val `when`: String = "",
)
