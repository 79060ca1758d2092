// Stand-in for the company's CRM server (the real one cannot be had here): the HTTP server on the
// JDK's com.sun.net.httpserver, its routing, bearer-token check and error answers.
package ca.braladex.crm.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A running stand-in. Tests start one with `CrmStub.start(8080)`, read what it holds through
 * [store] (e.g. `server.store.state("deals", "dl-1")` or `server.store.snapshot()`), put it back to
 * the seed with [reset], and end it with [stop]. From the command line: `CrmStub [port]`.
 */
class CrmStub private constructor(val store: Store, val port: Int) {
    private val routes: List<Route> = Routes.all().sortedByDescending { route -> route.parts.count { !it.startsWith("{") } }
    private lateinit var http: HttpServer

    /** Puts the store back to the seed; sessions are part of the store, so everyone is signed out. */
    fun reset() = store.reset()

    fun stop() {
        http.stop(0)
        (http.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun listen() {
        http = HttpServer.create(InetSocketAddress(port), 0)
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/") { exchange -> exchange.use { serve(it) } }
        http.start()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            answer(exchange)
        } catch (p: Problem) {
            Reply.problem(p.status, p.code, p.message ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.problem(500, "server", e.toString())
        }
        send(exchange, reply)
    }

    private fun answer(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath.trim('/').split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, Charsets.UTF_8) }
        val method = exchange.requestMethod.uppercase()
        val matching = routes.mapNotNull { route -> route.match(path)?.let { route to it } }
        if (matching.isEmpty()) throw Problem(404, "not_found", "No such address: /${path.joinToString("/")}")
        val (route, params) = matching.firstOrNull { it.first.method == method }
            ?: throw Problem(405, "method", "$method is not allowed on /${path.joinToString("/")}")
        val bytes = exchange.requestBody.readBytes()
        // The whole request runs under the store's lock: the stand-in answers one call at a time.
        synchronized(store) {
            val me = if (route.public) null else authenticate(exchange)
            val call = Call(store, method, params, query(exchange.requestURI.rawQuery), bytes, exchange.requestHeaders.getFirst("Content-Type"), me) {
                exchange.requestHeaders.getFirst(it)
            }
            return route.handler(call)
        }
    }

    /** The person whose access token the call carries; 401 without one or with a revoked one. */
    private fun authenticate(exchange: HttpExchange): JsonObject {
        val header = exchange.requestHeaders.getFirst("Authorization")
            ?: throw Problem(401, "unauthenticated", "Sign in first")
        val token = header.removePrefix("Bearer").trim()
        val session = store.all("sessions").firstOrNull { it.str("accessToken") == token && it.str("revokedAt") == null }
            ?: throw Problem(401, "token", "Your session has ended; sign in again")
        val expires = session.str("expiresAt")?.let(java.time.Instant::parse)
        if (expires != null && !Store.now().isBefore(expires)) throw Problem(401, "expired", "Your access has expired")
        val person = store.person(session.str("personId")!!)
        if (person == null || person.bool("isActive") == false) throw Problem(401, "inactive", "This account is switched off")
        return person
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        val body = reply.bytes ?: reply.json?.let { JSON.encodeToString(JsonElement.serializer(), it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        if (body == null || body.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    companion object {
        internal val JSON = Json { ignoreUnknownKeys = true; prettyPrint = false }

        /** Starts a stand-in on [port] with a store fresh from the seed. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 8080, store: Store = Store.fromSeedFile()): CrmStub =
            CrmStub(store, port).also { it.listen() }

        /** `CrmStub [port]`: runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 8080
            start(port)
            println("CRM stand-in listening on http://localhost:$port/")
        }

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate {
                val key = URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8)
                key to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
    }
}

/** Same as [CrmStub.start], for tests that prefer a plain function. */
fun start(port: Int = 8080): CrmStub = CrmStub.start(port)

/** An error answer: the status the app handles and a problem body {code, message}. */
class Problem(val status: Int, val code: String, message: String) : Exception(message)

/** What a handler answers: JSON, raw bytes, or nothing (204). */
class Reply(val status: Int, val json: JsonElement? = null, val bytes: ByteArray? = null, val contentType: String = "application/json") {
    companion object {
        fun ok(json: JsonElement) = Reply(200, json)
        fun created(json: JsonElement) = Reply(201, json)
        fun empty() = Reply(204)
        fun problem(status: Int, code: String, message: String) = Reply(status, jsonOf("code" to code, "message" to message))
    }
}

/** One request as a handler sees it: path params, query, body, and the signed-in person [me]. */
class Call(
    val store: Store,
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray,
    val contentType: String?,
    private val signedIn: JsonObject?,
    val header: (String) -> String?,
) {
    /** The caller; only public routes (login, refresh) have none. */
    val me: JsonObject get() = signedIn ?: throw Problem(401, "unauthenticated", "Sign in first")
    val meId: String get() = me.str("id")!!
    val permissions: Set<String> get() = me.strs("permissions").toSet()

    fun param(name: String): String = params.getValue(name)

    /** The JSON body as an object; 400 when it is not one. */
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap()) else runCatching {
            CrmStub.JSON.parseToJsonElement(bytes.decodeToString()) as JsonObject
        }.getOrElse { throw Problem(400, "body", "The body is not a JSON object") }
    }

    /** A required string field of the body; 422 when it is missing or blank. */
    fun need(field: String): String = body.str(field)?.takeIf { it.isNotBlank() }
        ?: throw Problem(422, "missing", "$field is required")

    /** 403 unless the caller holds [permission]. */
    fun require(permission: String) {
        if (permission !in permissions) throw Problem(403, "forbidden", "You have no right to do this ($permission)")
    }
}

/** A route such as `GET {entity}/{id}/transitions`; public routes need no token. */
class Route(val method: String, pattern: String, val public: Boolean = false, val handler: (Call) -> Reply) {
    val parts = pattern.trim('/').split('/')

    fun match(path: List<String>): Map<String, String>? {
        if (path.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((part, segment) in parts.zip(path)) {
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment
            else if (part != segment) return null
        }
        return params
    }
}

/** Every route of the stand-in; each area adds its own list. */
object Routes {
    fun all(): List<Route> = Auth.routes() + Workflow.routes() + Files.routes() + Sheets.routes() + Offers.routes() +
        Deals.routes() + Control.routes() + Pricing.routes() + Requests.routes() + Contacts.routes() + People.routes()
}
