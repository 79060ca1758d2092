package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** The login answer: the bearer token for calls, the refresh token to renew it, and who signed in. */
@Serializable
data class SessionDto(
    val accessToken: String,
    val refreshToken: String,
    val actor: ActorDto? = null,
)
