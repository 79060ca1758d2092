package ca.braladex.crm.data

import android.content.SharedPreferences
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The signed-in person's tokens, kept in preferences so a restart of the activity stays signed in.
 * [onExpired] runs when the server refuses the refresh token too.
 */
class Session(private val prefs: SharedPreferences) {
    var onExpired: () -> Unit = {}
    val access: String? get() = prefs.getString("access-token", null)
    val refresh: String? get() = prefs.getString("refresh-token", null)

    fun save(session: SessionDto) {
        // apply() writes in the background, but the in-memory preferences update at once, so
        // access sees the new token right away.
        prefs.edit().putString("access-token", session.accessToken).putString("refresh-token", session.refreshToken).apply()
    }

    fun clear() {
        prefs.edit().remove("access-token").remove("refresh-token").apply()
    }
}

private val JSON = "application/json".toMediaType()

/**
 * Retrofit on OkHttp: every call carries the access token; a 401 gets one refresh with the refresh
 * token and a retry, else the session ends.
 */
fun createApi(baseUrl: String, session: Session): BralaDexApi {
    val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = session.access
            val request = chain.request()
            // With no token stored, the request is sent without an Authorization header.
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .authenticator { route, response ->
            val refresh = session.refresh
            // A refused login, or a call already retried once, is not refreshed again.
            if (refresh == null || response.priorResponse != null) return@authenticator null
            val body = store.encodeToString(RefreshRequest.serializer(), RefreshRequest(refresh)).toRequestBody(JSON)
            val renewed = runCatching {
                // A bare OkHttpClient, so the refresh call carries no stale token and cannot
                // re-enter this authenticator.
                OkHttpClient().newCall(Request.Builder().url(baseUrl + "auth/refresh").post(body).build()).execute().use {
                    // A non-2xx answer or any exception, such as a missing body, yields null and
                    // ends the session.
                    if (it.isSuccessful) store.decodeFromString(SessionDto.serializer(), it.body!!.string()) else null
                }
            }.getOrNull()
            if (renewed == null) {
                // Tokens are cleared before onExpired, so a listener that reads access sees null.
                session.clear()
                session.onExpired()
                null
            } else {
                session.save(renewed)
                // Returning the rebuilt request makes OkHttp retry the call once with the new
                // token.
                response.request.newBuilder().header("Authorization", "Bearer ${renewed.accessToken}").build()
            }
        }
        .build()
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(store.asConverterFactory(JSON))
        .build()
        .create(BralaDexApi::class.java)
}
