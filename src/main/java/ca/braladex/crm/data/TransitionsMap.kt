/*
 * Holds a serializable map of string keys to AvailableDto values.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing byEntity field becomes an empty map.
 */
@Serializable
private data class TransitionsMap(
    val byEntity: Map<String, AvailableDto> = emptyMap(),
)
