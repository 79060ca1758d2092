/*
 * Serializable holder of a single shared count, defaulting to zero when missing.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CompositionSaved(val sharedCount: Int = 0)
