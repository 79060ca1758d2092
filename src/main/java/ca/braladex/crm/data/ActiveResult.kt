/*
 * Serializable result pairing an id with an isActive flag.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so decoding succeeds even if id or isActive is missing.
 */
@Serializable
data class ActiveResult(val id: String = "", val isActive: Boolean = true)
