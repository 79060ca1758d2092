// Stand-in for the company's CRM server (the real one cannot be had here): the workflow of the
// seed (request items, offers, deals) applied to the store: transitions, Today, reminders.
package ca.braladex.crm.stub

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One state machine of the seed's "workflows", e.g. "offer" over the collection "offers". */
class Machine(val entity: String, private val def: JsonObject) {
    val collection: String = def.str("collection") ?: entity
    val names: Set<String> = setOf(entity, collection) + def.strs("aliases")
    val states: List<JsonObject> = def.objs("states")
    val transitions: List<JsonObject> = def.objs("transitions")

    fun state(key: String?): JsonObject? = states.firstOrNull { it.str("key") == key }
    fun label(key: String?): String = state(key)?.str("label") ?: key.orEmpty()
    fun from(state: String?): List<JsonObject> = transitions.filter { state in it.strs("from") }
    fun isOpen(state: String?): Boolean = state(state)?.bool("final") != true
}

/** transitions, today, reminders; and the workflow helpers other handlers use. */
object Workflow {
    fun routes(): List<Route> = listOf(
        Route("GET", "{entity}/{id}/transitions", handler = ::available),
        Route("POST", "{entity}/{id}/transitions", handler = ::apply),
        Route("GET", "today", handler = ::today),
        Route("POST", "reminders", handler = ::remind),
    )

    fun machines(store: Store): List<Machine> =
        store.config.obj("workflows")!!.map { (key, def) -> Machine(key, def as JsonObject) }

    /** The machine an entity name (singular, plural or alias) stands for. */
    fun machine(store: Store, name: String): Machine? = machines(store).firstOrNull { name in it.names }

    private fun record(call: Call, machine: Machine, id: String): JsonObject =
        call.store.get(machine.collection, id) ?: throw Problem(404, "not_found", "No ${machine.entity} $id")

    private fun machineOf(call: Call, name: String): Machine =
        machine(call.store, name) ?: throw Problem(404, "not_found", "No such kind of record: $name")

    // ── GET {entity}/{id}/transitions ─────────────────────────────────────

    /** AvailableDto: the state, the version and the moves the caller may make, each with its blockers. */
    private fun available(call: Call): Reply {
        val machine = machineOf(call, call.param("entity"))
        val record = record(call, machine, call.param("id"))
        return Reply.ok(availableOf(call.store, machine, record, call.permissions))
    }

    fun availableOf(store: Store, machine: Machine, record: JsonObject, permissions: Set<String>): JsonObject {
        val state = record.str("state")
        val options = machine.from(state)
            .filter { it.str("permission") == null || it.str("permission") in permissions }
            .filter { it.bool("assign") != true }
            .map { t ->
                val blockers = blockers(store, machine, record, t)
                jsonOf("to" to t.str("to"), "label" to t.str("label"), "ready" to blockers.isEmpty(), "blockers" to blockers)
            }
        return jsonOf("state" to state, "version" to (record.int("version") ?: 1), "transitions" to options)
    }

    // ── POST {entity}/{id}/transitions ────────────────────────────────────

    /**
     * Applies a TransitionRequest: 409 on a stale expectedVersion or a move the state no longer
     * has, 403 without the move's permission, 422 when a reason is missing or a blocker stands;
     * else the state changes, the version goes up, history is written and the effects run.
     * A repeated Idempotency-Key answers the first result again without applying anything.
     */
    private fun apply(call: Call): Reply {
        val machine = machineOf(call, call.param("entity"))
        val id = call.param("id")
        val key = call.header("Idempotency-Key")?.let { "${machine.entity}/$id/$it" }
        key?.let { k -> call.store.get("idempotency", k)?.let { return Reply(it.int("status")!!, it["body"]) } }
        val record = record(call, machine, id)
        val to = call.need("to")
        val from = record.str("state")
        val version = record.int("version") ?: 1
        call.body.int("expectedVersion")?.let { expected ->
            if (expected != version) {
                throw Problem(409, "stale", "Someone changed this in the meantime (version $version, not $expected); look again")
            }
        }
        // A move to the state it is in, where the seed has none, saves the fields sent with it (the
        // offer form's Save), under the permission of the state's first move.
        val save = machine.from(from).firstOrNull()?.takeIf { to == from }?.let { jsonOf("to" to to, "permission" to it.str("permission")) }
        if (save == null && machine.transitions.none { it.str("to") == to }) {
            throw Problem(422, "transition", "There is no way for this ${machine.entity} to \"$to\"")
        }
        val transition = machine.from(from).firstOrNull { it.str("to") == to } ?: save
            ?: throw Problem(409, "state", "This is ${machine.label(from).lowercase()} now; it cannot go to ${machine.label(to).lowercase()}")
        transition.str("permission")?.let(call::require)
        val reason = call.body.str("reason")?.takeIf { it.isNotBlank() }
        val reasonCode = call.body.str("reasonCode")?.takeIf { it.isNotBlank() }
        if (transition.bool("reason") == true && reason == null && reasonCode == null) {
            throw Problem(422, "reason", "Say why")
        }
        val assignee = call.body.str("assigneeId")?.takeIf { it.isNotBlank() }
        if (transition.bool("assign") == true && assignee == null) throw Problem(422, "assignee", "Choose who takes it")
        assignee?.let { if (call.store.person(it)?.bool("isActive") != true) throw Problem(422, "assignee", "No active person $it") }

        // The fields sent with the move count for its blockers, so "Set the price" can carry the price.
        val fields = (call.body.obj("fields") ?: JsonObject(emptyMap())).filterKeys { it !in FIXED }
        val merged = JsonObject(record + fields)
        blockers(call.store, machine, merged, transition).firstOrNull()?.let {
            throw Problem(422, it.str("key") ?: "blocked", it.str("message") ?: "Not yet")
        }

        val reasonText = reason ?: reasonCode?.let { code ->
            call.store.config.objs("failureReasons").firstOrNull { it.str("code") == code }?.str("label") ?: code
        }
        val changes = mutableListOf<Pair<String, Any?>>()
        if (assignee != null) {
            machine.state(from)?.obj("task")?.str("owner")?.let { changes += it to assignee }
        }
        if (to != from) {
            changes += "state" to to
            changes += "stateSince" to Store.now().toString()
            changes += "dueAt" to null
            changes += "remindedAt" to null
            changes += "${to}At" to Store.now().toString()
            changes += "${to}By" to call.me.str("name")
        }
        if (reasonText != null && transition.bool("reason") == true) {
            changes += (transition.str("reasonField") ?: "closeReason") to reasonText
        }
        val updated = step(call.store, machine, merged.with(*changes.toTypedArray()), from, to, call.meId, call.body.str("note"), reasonText, reasonCode)
        val effects = transition.objs("effects").mapNotNull { effect(call, machine, updated, it) }
        val result = jsonOf("from" to from, "to" to to, "version" to updated.int("version"), "effects" to effects)
        key?.let { call.store.put("idempotency", jsonOf("id" to it, "status" to 200, "body" to result)) }
        return Reply.ok(result)
    }

    /** Keys a transition's fields may not overwrite. */
    private val FIXED = setOf("id", "state", "version", "history", "stateSince")

    /** Saves [record] with the version bumped and a history line from -> to. */
    fun step(
        store: Store, machine: Machine, record: JsonObject, from: String?, to: String,
        by: String?, note: String?, reason: String?, reasonCode: String?,
    ): JsonObject {
        val line = jsonOf(
            "at" to Store.now().toString(),
            "by" to by,
            "byName" to (by?.let { store.person(it)?.str("name") } ?: "System"),
            "from" to from,
            "to" to to,
            "note" to note,
            "reason" to reason,
            "reasonCode" to reasonCode,
        )
        val saved = record.with(
            "version" to (record.int("version") ?: 1) + 1,
            "history" to JsonArray(record.arr("history") + line),
        )
        return store.put(machine.collection, saved)
    }

    /** Runs one effect of a transition; answers its line for TransitionResultDto.effects. */
    private fun effect(call: Call, machine: Machine, record: JsonObject, effect: JsonObject): String? {
        val store = call.store
        effect.str("set")?.let { target ->
            val other = machine(store, target) ?: return null
            val otherId = record.str(effect.str("via")!!) ?: return null
            val current = store.get(other.collection, otherId) ?: return null
            val to = effect.str("to")!!
            if (current.str("state") == to) return null
            step(
                store, other,
                current.with("state" to to, "stateSince" to Store.now().toString(), "dueAt" to null, "remindedAt" to null),
                current.str("state"), to, null, "After ${machine.entity} ${record.str("id")} went ${record.str("state")}", null, null,
            )
            return "${other.entity} $otherId is ${other.label(to).lowercase()}"
        }
        effect.str("create")?.let { target ->
            val other = machine(store, target) ?: return null
            val first = other.states.first().str("key")
            val id = store.nextId(effect.str("prefix") ?: other.entity.take(2))
            store.put(
                other.collection,
                jsonOf(
                    "id" to id,
                    "${machine.entity}Id" to record.str("id"),
                    "itemId" to record.str("itemId"),
                    "requestId" to record.str("requestId"),
                    "state" to first,
                    "version" to 1,
                    "salesId" to record.str("salesId"),
                    "buyerId" to record.str("buyerId"),
                    "stateSince" to Store.now().toString(),
                    "createdAt" to Store.now().toString(),
                    "history" to listOf(
                        jsonOf("at" to Store.now().toString(), "by" to call.meId, "byName" to call.me.str("name"), "from" to null, "to" to first),
                    ),
                ),
            )
            return "${other.entity} $id opened"
        }
        return null
    }

    // ── blockers ──────────────────────────────────────────────────────────

    /** The blockers of [transition] that stand for [record], as BlockerDto {key, message}. */
    fun blockers(store: Store, machine: Machine, record: JsonObject, transition: JsonObject): List<JsonObject> =
        transition.objs("blockers").mapNotNull { b ->
            val code = b.str("code") ?: "blocked"
            val message = b.str("message").orEmpty()
            when {
                b.str("field") != null ->
                    if (filled(record, b.str("field")!!)) null else jsonOf("key" to code, "message" to message)
                b.obj("files") != null -> {
                    val want = b.obj("files")!!
                    val have = files(store, machine, record, want.str("kind"), setOfNotNull(record.str("state"), transition.str("to")))
                    val remaining = (want.int("min") ?: 1) - have
                    val noun = want.str("kind") ?: "file"
                    // The message starts with how many are still wanted: the app reads that count.
                    if (remaining <= 0) null
                    else jsonOf("key" to code, "message" to message.replace("{remaining}", "$remaining $noun" + if (remaining == 1) "" else "s"))
                }
                b.str("required") == "kind" -> {
                    val missing = progress(store, machine, record).objs("missing")
                    if (missing.isEmpty()) null
                    else jsonOf("key" to code, "message" to message.replace("{missing}", phrase(missing.mapNotNull { it.str("label") })))
                }
                else -> null
            }
        }

    private fun filled(record: JsonObject, field: String): Boolean {
        return when (val value = record[field]) {
            null, is JsonNull -> false
            is JsonPrimitive -> value.content.isNotBlank()
            is JsonArray -> value.isNotEmpty()
            is JsonObject -> true
        }
    }

    /** Files kept for a record; with a dealState, only those taken at one of [states]. */
    private fun files(store: Store, machine: Machine, record: JsonObject, kind: String?, states: Set<String>): Int =
        store.all("files").count { f ->
            f.str("entityKind") in machine.names && f.str("entityId") == record.str("id") &&
                (kind == null || f.str("kind") == kind) && (f.str("dealState") == null || f.str("dealState") in states)
        }

    /** The vehicle kind of an offer or item: its own, else its make's, else "car". */
    fun kindOf(store: Store, record: JsonObject): JsonObject? {
        val catalogue = store.config.obj("catalogue")!!
        val key = record.str("vehicleClass")?.takeIf { it.isNotBlank() }
            ?: catalogue.objs("makes").firstOrNull { it.str("name").equals(record.str("make"), true) }?.str("kind")
            ?: "car"
        return catalogue.objs("kinds").firstOrNull { it.str("key") == key }
    }

    /** ProgressDto of a record against its kind's required items ("photos"/"documents" count files). */
    fun progress(store: Store, machine: Machine, record: JsonObject): JsonObject {
        val items = kindOf(store, record)?.objs("required").orEmpty()
        val missing = items.filterNot { item ->
            when (val key = item.str("key")!!) {
                "photos" -> files(store, machine, record, "photo", emptySet()) > 0
                "documents" -> files(store, machine, record, "document", emptySet()) > 0
                else -> filled(record, key)
            }
        }
        val filled = items.size - missing.size
        val percent = if (items.isEmpty()) 100 else filled * 100 / items.size
        return jsonOf(
            "filled" to filled,
            "total" to items.size,
            "percent" to percent,
            "complete" to missing.isEmpty(),
            "missing" to missing.map { jsonOf("key" to it.str("key"), "label" to it.str("label")) },
            // The missing items as one phrase: the app puts its own words before it ("Still empty: ...").
            "summary" to phrase(missing.mapNotNull { it.str("label") }),
            "items" to items.map { jsonOf("key" to it.str("key"), "label" to it.str("label")) },
        )
    }

    /** "a, b, c and 2 more". */
    fun phrase(labels: List<String>): String {
        if (labels.size <= 1) return labels.joinToString()
        val named = labels.take(3)
        val rest = labels.size - named.size
        return if (rest > 0) named.joinToString(", ") + " and $rest more"
        else named.dropLast(1).joinToString(", ") + " and " + named.last()
    }

    // ── descriptions shared by Today and the lists ────────────────────────

    /** "2023 · Porsche 911 Carrera S"; a deal reads its offer's vehicle. */
    fun vehicleOf(store: Store, record: JsonObject): String {
        val source = record.str("offerId")?.let { store.get("offers", it) }
            ?: record.takeIf { it.str("make") != null }
            ?: record.str("itemId")?.let { store.get("items", it) }
            ?: record
        val name = listOfNotNull(source.str("make"), source.str("model"), source.str("trim")).joinToString(" ")
        return listOfNotNull(source.int("year")?.toString(), name.ifBlank { null }).joinToString(" · ")
    }

    /** "R-1041", with " · 2/3" when the request has several positions. */
    fun referenceOf(store: Store, record: JsonObject): String {
        val request = record.str("requestId")?.let { store.get("requests", it) } ?: return record.str("id").orEmpty()
        val item = (if (record.str("position") != null) record else null) ?: record.str("itemId")?.let { store.get("items", it) }
        val count = store.all("items").count { it.str("requestId") == request.str("id") }
        val reference = request.str("reference").orEmpty()
        return if (item == null || count <= 1) reference else "$reference · ${item.int("position")}/$count"
    }

    // ── GET today ─────────────────────────────────────────────────────────

    /** TodayDto for the caller: tasks of open states owned by them or waiting in a queue they serve. */
    private fun today(call: Call): Reply {
        val now = Store.now()
        val tasks = tasksFor(call.store, call.me, now)
        val today = now.atZone(ZoneOffset.UTC).toLocalDate()
        val overdue = tasks.filter { it.first.bool("overdue") == true }
        val dueToday = tasks.filter { it.first.bool("overdue") != true && it.second.atZone(ZoneOffset.UTC).toLocalDate() == today }
        val later = tasks - overdue.toSet() - dueToday.toSet()
        return Reply.ok(
            jsonOf(
                "overdue" to overdue.map { it.first },
                "today" to dueToday.map { it.first },
                "later" to later.map { it.first },
                "counts" to jsonOf(
                    "total" to tasks.size,
                    "overdue" to overdue.size,
                    "unassigned" to tasks.count { it.third },
                ),
            ),
        )
    }

    /** Every task on [person]'s Today as (TaskDto, due, from a shared queue), soonest due first. */
    fun tasksFor(store: Store, person: JsonObject, now: Instant): List<Triple<JsonObject, Instant, Boolean>> {
        val me = person.str("id")
        val permissions = person.strs("permissions").toSet()
        val out = mutableListOf<Triple<JsonObject, Instant, Boolean>>()
        for (machine in machines(store)) {
            for (record in store.all(machine.collection)) {
                val task = machine.state(record.str("state"))?.obj("task") ?: continue
                val ownerField = task.str("owner")
                val owner = ownerField?.let { record.str(it) }
                val queued = owner == null && ownerField != null
                val mine = when {
                    owner != null -> owner == me
                    ownerField != null -> task.str("queue")?.let { it in permissions } == true
                    else -> task.str("permission")?.let { it in permissions } == true
                }
                if (!mine) continue
                val since = record.str("stateSince")?.let(Instant::parse) ?: now
                val due = record.str("dueAt")?.let(Instant::parse) ?: since.plus(Duration.ofDays((task.int("normDays") ?: 1).toLong()))
                val progress = if (machine.entity == "offer" && record.str("state") in setOf("draft", "rejected")) progress(store, machine, record) else null
                val dto = jsonOf(
                    "id" to "${machine.entity}-${record.str("id")}-${record.str("state")}",
                    "entity" to machine.entity,
                    "entityId" to record.str("id"),
                    "title" to task.str("title"),
                    "reference" to referenceOf(store, record),
                    "vehicle" to vehicleOf(store, record),
                    "ownerId" to owner,
                    "dueAt" to due.toString(),
                    "overdue" to due.isBefore(now),
                    "standingDays" to Duration.between(since, now).toDays().toInt().coerceAtLeast(0),
                    "progress" to progress,
                )
                out += Triple(dto, due, queued)
            }
        }
        // Positions of one request waiting for the same buyer (or the same queue) make one task
        // that asks which position; the soonest due one lends it its item and due date.
        val (items, rest) = out.partition { it.first.str("entity") == "request_item" }
        val grouped = items.groupBy { task ->
            Triple(store.get("items", task.first.str("entityId")!!)?.str("requestId"), task.first.str("ownerId"), task.third)
        }.map { (key, same) ->
            val requestId = key.first ?: return@map same
            if (same.size == 1) return@map same
            val first = same.minBy { it.second }
            val positions = same.map { store.get("items", it.first.str("entityId")!!)!! }.sortedBy { it.int("position") }
            listOf(
                first.copy(
                    first = first.first.with(
                        "id" to "request-$requestId-${key.second ?: "queue"}",
                        "reference" to store.get("requests", requestId)?.str("reference"),
                        "vehicle" to "${same.size} positions",
                        "groupedPositions" to positions.map {
                            jsonOf("id" to it.str("id"), "position" to it.int("position"), "label" to vehicleOf(store, it))
                        },
                    ),
                ),
            )
        }.flatten()
        return (rest + grouped).sortedBy { it.second }
    }

    // ── POST reminders ────────────────────────────────────────────────────

    /** Records a reminder to whoever holds the task: remindedAt on the record and a reminders row. */
    private fun remind(call: Call): Reply {
        call.require("control.remind")
        val machine = machineOf(call, call.need("entity"))
        val record = record(call, machine, call.need("entityId"))
        val at = Store.now().toString()
        val ownerField = machine.state(record.str("state"))?.obj("task")?.str("owner")
        call.store.put(machine.collection, record.with("remindedAt" to at, "remindedBy" to call.meId))
        call.store.put(
            "reminders",
            jsonOf(
                "id" to call.store.nextId("rm"),
                "entity" to machine.entity,
                "entityId" to record.str("id"),
                "personId" to ownerField?.let { record.str(it) },
                "by" to call.meId,
                "at" to at,
            ),
        )
        return Reply.ok(jsonOf("remindedAt" to at))
    }
}
