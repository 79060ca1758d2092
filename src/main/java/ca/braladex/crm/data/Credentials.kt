/*
 * Serializable sign-in payload of email, password and a client tag.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * The client field defaults to "android" when no value is passed.
 */
@Serializable
data class Credentials(val email: String, val password: String, val client: String = "android")
