/*
 * Holds a reference and a count of positions as a kotlinx-serializable value.
 */
package ca.braladex.crm

import kotlinx.serialization.Serializable

@Serializable
data class IntakeDoneDraft(val reference: String, val positions: Int)
