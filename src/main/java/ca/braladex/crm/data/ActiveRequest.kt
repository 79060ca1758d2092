/*
 * Serializable payload holding one isActive flag.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * There is no default, so decoding fails if isActive is missing.
 */
@Serializable
data class ActiveRequest(val isActive: Boolean)
