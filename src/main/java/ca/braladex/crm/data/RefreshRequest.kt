/*
 * Carries a required refresh token and a client name that defaults to "android" when omitted.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
    val client: String = "android",
)
