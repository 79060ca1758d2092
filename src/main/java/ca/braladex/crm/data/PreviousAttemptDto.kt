/*
 * Serializable record of an earlier attempt; absent keys decode to their defaults instead of
 * failing.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class PreviousAttemptDto(
    val id: String = "",
    val reason: String? = null,
    val at: String? = null,
)
