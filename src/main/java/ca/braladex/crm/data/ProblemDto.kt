/*
 * Serializable problem report that pairs a code with a message; absent keys fall back to defaults.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class ProblemDto(val code: String = "", val message: String = "")
