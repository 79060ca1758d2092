/*
 * Serializable labelled integer with an alarm flag that defaults to false.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryDto(val label: String, val value: Int, val alarm: Boolean = false, val key: String = "")
