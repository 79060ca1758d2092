/*
 * Serializable data class with four required string fields and an optional list of capability
 * strings.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Input without capabilities decodes to an empty list.
 */
@Serializable
data class NewPersonBody(
    val name: String,
    val email: String,
    val password: String,
    val role: String,
    val capabilities: List<String> = emptyList(),
)
