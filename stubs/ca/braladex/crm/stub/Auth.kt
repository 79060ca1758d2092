// Stand-in for the company's CRM server (the real one cannot be had here): sign-in, tokens,
// the signed-in person, device registration, and the reference lists (vehicle catalogue).
package ca.braladex.crm.stub

import java.util.UUID

/** auth/login, auth/refresh, auth/logout, auth/me, devices, catalog/vehicles. */
object Auth {
    fun routes(): List<Route> = listOf(
        Route("POST", "auth/login", public = true, handler = ::login),
        Route("POST", "auth/refresh", public = true, handler = ::refresh),
        Route("POST", "auth/logout", handler = ::logout),
        Route("GET", "auth/me", handler = ::me),
        Route("POST", "devices", handler = ::registerDevice),
        Route("GET", "catalog/vehicles", handler = ::catalogue),
    )

    /** Checks the password and that the person is active, then opens a session. */
    private fun login(call: Call): Reply {
        val email = call.body.str("email").orEmpty()
        val password = call.body.str("password").orEmpty()
        val person = call.store.personByEmail(email)
        if (person == null || person.str("password") != password) {
            throw Problem(401, "credentials", "Wrong email or password")
        }
        if (person.bool("isActive") == false) throw Problem(401, "inactive", "This account is switched off")
        return Reply.ok(open(call.store, person.str("id")!!, call.body.str("client") ?: "android"))
    }

    /**
     * Trades a live refresh token for a new pair of the same family. The refresh token is spent;
     * the old access token stays good until it expires, as a signed token would.
     */
    private fun refresh(call: Call): Reply {
        val token = call.body.str("refreshToken").orEmpty()
        val session = call.store.all("sessions").firstOrNull {
            it.str("refreshToken") == token && it.str("revokedAt") == null && it.str("refreshedAt") == null
        } ?: throw Problem(401, "refresh", "Your session has ended; sign in again")
        val person = call.store.person(session.str("personId")!!)
        if (person == null || person.bool("isActive") == false) throw Problem(401, "inactive", "This account is switched off")
        call.store.put("sessions", session.with("refreshedAt" to Store.now().toString()))
        return Reply.ok(open(call.store, person.str("id")!!, session.str("client") ?: "android", session.str("family")))
    }

    /**
     * Ends the sessions of the refresh token in the body and of the caller's access token, with
     * every session refreshed from them (same family), and records the logout.
     */
    private fun logout(call: Call): Reply {
        val token = call.body.str("refreshToken")
        val now = Store.now().toString()
        val auth = call.header("Authorization")?.removePrefix("Bearer")?.trim()
        val families = call.store.all("sessions").filter {
            it.str("personId") == call.meId && (it.str("refreshToken") == token || it.str("accessToken") == auth)
        }.mapNotNull { it.str("family") }.toSet()
        val ended = call.store.all("sessions").filter { it.str("revokedAt") == null && it.str("family") in families }
        for (session in ended) call.store.put("sessions", session.with("revokedAt" to now, "revokedBy" to "logout"))
        call.store.put(
            "logouts",
            jsonOf(
                "id" to call.store.nextId("lo"),
                "personId" to call.meId,
                "refreshToken" to token,
                "client" to call.body.str("client"),
                "sessionsEnded" to ended.size,
                "at" to now,
            ),
        )
        return Reply.empty()
    }

    private fun me(call: Call): Reply = Reply.ok(meOf(call.me))

    /** Keeps one registration per installation, owned by whoever registered it last. */
    private fun registerDevice(call: Call): Reply {
        val installation = call.need("installationId")
        val existing = call.store.all("devices").firstOrNull { it.str("installationId") == installation }
        call.store.put(
            "devices",
            jsonOf(
                "id" to (existing?.str("id") ?: call.store.nextId("dev")),
                "installationId" to installation,
                "platform" to (call.body.str("platform") ?: "android"),
                "personId" to call.meId,
                "registeredAt" to Store.now().toString(),
            ),
        )
        return Reply.empty()
    }

    /** The vehicle catalogue: makes, popular makes, kinds and request terms (CatalogueDto). */
    private fun catalogue(call: Call): Reply = Reply.ok(call.store.config.obj("catalogue")!!)

    /** The person as MeDto. */
    fun meOf(person: kotlinx.serialization.json.JsonObject) = jsonOf(
        "id" to person.str("id"),
        "role" to person.str("role"),
        "roleLabel" to person.str("roleLabel"),
        "permissions" to person.strs("permissions"),
        "name" to person.str("name"),
        "email" to person.str("email"),
    )

    /** A new session for [personId]; answers SessionDto {accessToken, refreshToken, actor}. */
    private fun open(store: Store, personId: String, client: String, family: String? = null): kotlinx.serialization.json.JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        val id = store.nextId("s")
        store.put(
            "sessions",
            jsonOf(
                "id" to id,
                "family" to (family ?: id),
                "personId" to personId,
                "client" to client,
                "accessToken" to access,
                "refreshToken" to refresh,
                "issuedAt" to Store.now().toString(),
                "expiresAt" to store.accessTtlSeconds?.let { Store.now().plusSeconds(it).toString() },
                "refreshedAt" to null,
                "revokedAt" to null,
            ),
        )
        val person = store.person(personId)!!
        val actor = jsonOf(
            "id" to personId,
            "role" to person.str("role"),
            "roleLabel" to person.str("roleLabel"),
            "capabilities" to person.strs("capabilities"),
            "permissions" to person.strs("permissions"),
        )
        return jsonOf("accessToken" to access, "refreshToken" to refresh, "actor" to actor)
    }
}
