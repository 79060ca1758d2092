// Stand-in for the company's CRM server (the real one cannot be had here): the in-memory store,
// seeded from stubs/seed.json, that every handler of the stand-in reads and writes.
package ca.braladex.crm.stub

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The server's data: [config] is the seed's fixed part (permissions, roles, catalogue, workflows),
 * the collections are lists of records keyed by "id" ("people", "items", "offers", "deals",
 * "sessions", "logouts", "devices", "reminders", ...). Records are immutable JSON objects; an
 * update replaces the record. Every handler runs under the store's lock, so tests may read it
 * while the server runs.
 */
class Store(private val seedText: String) {
    lateinit var config: JsonObject
        private set
    private val collections = linkedMapOf<String, MutableList<JsonObject>>()
    private var counter = 0

    init {
        reset()
    }

    /** Puts the store back to the seed, with the seed's relative times read against now. */
    @Synchronized
    fun reset() {
        val seed = Json.parseToJsonElement(seedText).jsonObject
        val now = now()
        config = resolveTimes(seed.getValue("config"), now).jsonObject
        collections.clear()
        for ((name, rows) in seed.getValue("data").jsonObject) {
            collections[name] = rows.jsonArray.map { resolveTimes(it, now).jsonObject }.toMutableList()
        }
        counter = 1000
    }

    /** All records of a collection, in insertion order. */
    @Synchronized
    fun all(collection: String): List<JsonObject> = collections[collection]?.toList() ?: emptyList()

    @Synchronized
    fun get(collection: String, id: String): JsonObject? = collections[collection]?.firstOrNull { it.str("id") == id }

    /** Adds [record], or replaces the record with the same id. */
    @Synchronized
    fun put(collection: String, record: JsonObject): JsonObject {
        val rows = collections.getOrPut(collection) { mutableListOf() }
        val at = rows.indexOfFirst { it.str("id") == record.str("id") }
        if (at >= 0) rows[at] = record else rows += record
        return record
    }

    /** Replaces a record with [change] of it; null when there is none with that id. */
    @Synchronized
    fun update(collection: String, id: String, change: (JsonObject) -> JsonObject): JsonObject? =
        get(collection, id)?.let { put(collection, change(it)) }

    /** Lifetime of new access tokens in seconds; null (the default) keeps them good until logout. */
    @Volatile
    var accessTtlSeconds: Long? = null

    /** Makes every access token issued so far expire now, so the next call must refresh. */
    @Synchronized
    fun expireAccessTokens() {
        val now = now().toString()
        collections["sessions"]?.replaceAll { it.with("expiresAt" to now) }
    }

    /** A fresh id such as "o-1001". */
    @Synchronized
    fun nextId(prefix: String): String = "$prefix-${++counter}"

    /** The whole store as one JSON object: {"config": ..., "data": {collection: [...]}}. */
    @Synchronized
    fun snapshot(): JsonObject = JsonObject(
        mapOf(
            "config" to config,
            "data" to JsonObject(collections.mapValues { JsonArray(it.value.toList()) }),
        ),
    )

    // Typed shortcuts for tests.
    val people: List<JsonObject> get() = all("people")
    fun person(id: String): JsonObject? = get("people", id)
    fun personByEmail(email: String): JsonObject? =
        all("people").firstOrNull { it.str("email").equals(email.trim(), ignoreCase = true) }

    /** The state of a workflow record, e.g. state("deals", "dl-1"). */
    fun state(collection: String, id: String): String? = get(collection, id)?.str("state")

    companion object {
        /**
         * Finds the seed: the system property "stub.seed", else stubs/seed.json under the working
         * directory or one of its parents, else seed.json beside the compiled classes.
         */
        fun fromSeedFile(): Store {
            System.getProperty("stub.seed")?.let { return Store(File(it).readText()) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val candidate = File(dir, "stubs/seed.json")
                if (candidate.isFile) return Store(candidate.readText())
                dir = dir.parentFile
            }
            Store::class.java.getResource("/seed.json")?.let { return Store(it.readText()) }
            error("stubs/seed.json not found; set -Dstub.seed=/path/to/seed.json")
        }

        fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

        private val RELATIVE = Regex("""@now(?:([+-])(\d+)([dhm]))?""")

        /** "@now-2d", "@now+5h", "@now" become ISO instants; everything else stays. */
        private fun resolveTimes(element: JsonElement, now: Instant): JsonElement = when (element) {
            is JsonObject -> JsonObject(element.mapValues { resolveTimes(it.value, now) })
            is JsonArray -> JsonArray(element.map { resolveTimes(it, now) })
            is JsonPrimitive -> {
                val match = if (element.isString) RELATIVE.matchEntire(element.content) else null
                if (match == null) element else {
                    val (sign, amount, unit) = match.destructured
                    val span = when (unit) {
                        "d" -> Duration.ofDays(amount.toLong())
                        "h" -> Duration.ofHours(amount.toLong())
                        "m" -> Duration.ofMinutes(amount.toLong())
                        else -> Duration.ZERO
                    }
                    JsonPrimitive((if (sign == "-") now - span else now + span).toString())
                }
            }
        }
    }
}

// ── small JSON helpers shared by the handlers ─────────────────────────────

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray) ?: emptyList()
fun JsonObject.objs(key: String): List<JsonObject> = arr(key).filterIsInstance<JsonObject>()
fun JsonObject.strs(key: String): List<String> = arr(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

/** A copy with the given keys set (a null value writes JSON null). */
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.map { it.first to js(it.second) })

/** Builds a JSON object, turning Kotlin values into JSON with [js]. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs.map { it.first to js(it.second) }.toTypedArray()))

/** Kotlin value to JSON: null, strings, numbers, booleans, maps, lists and JSON elements. */
fun js(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(value.map { js(it) })
    else -> JsonPrimitive(value.toString())
}
