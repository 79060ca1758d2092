/*
 * Serializable request naming a transition target in to; every other property is nullable and
 * defaults to null, so a payload may leave it out.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TransitionRequest(
    val to: String,
    val reason: String? = null,
    /** Canonical code (ReasonCode), optional. */
    val reasonCode: String? = null,
    val expectedVersion: Int? = null,
    val assigneeId: String? = null,
    val fields: JsonObject? = null,
)
