/*
 * Serializable data class holding one string field, requestItemId, with no defaults or checks.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class NewOffer(val requestItemId: String)
