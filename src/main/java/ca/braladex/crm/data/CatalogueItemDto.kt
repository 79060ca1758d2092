/*
 * Serializable key-and-label pair, encoded and decoded with kotlinx.serialization.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogueItemDto(val key: String, val label: String)
