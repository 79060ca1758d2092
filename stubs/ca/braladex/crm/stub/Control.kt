// Stand-in for the company's CRM server (the real one cannot be had here): control.
package ca.braladex.crm.stub

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * GET control?scope=: computed from the store's open records. Stuck are the owned ones standing
 * past their norm, the pool the ones waiting in a queue with nobody on them, drafts the ones
 * still in "draft". Scope is "all", a department key, or "mine".
 */
object Control {
    fun routes(): List<Route> = listOf(Route("GET", "control", handler = ::control))

    /** One open task of the store, with what ControlDto needs to sort and count it. */
    private class Line(val dto: JsonObject, val ownerId: String?, val pooled: Boolean, val draft: Boolean, val late: Boolean, val department: String?, val days: Int)

    private fun control(call: Call): Reply {
        call.require("screen.control")
        val store = call.store
        val me = call.me
        val scope = call.query["scope"]?.ifBlank { null } ?: "all"
        val departments = store.config.objs("departments")
        if (scope != "all" && scope != "mine" && departments.none { it.str("key") == scope }) {
            throw Problem(422, "scope", "No such scope: $scope")
        }
        val all = lines(store, call.permissions)
        val lines = all.filter {
            when (scope) {
                "all" -> true
                "mine" -> it.ownerId == call.meId
                else -> it.department == scope
            }
        }
        val stuck = lines.filter { it.late && !it.pooled && !it.draft }
        val pool = lines.filter { it.pooled }
        val drafts = lines.filter { it.draft }
        val owned = lines.filter { it.ownerId != null }
        val byPerson = owned.groupBy { it.ownerId!! }.mapNotNull { (id, mine) ->
            val person = store.person(id) ?: return@mapNotNull null
            jsonOf(
                "id" to id,
                "name" to person.str("name"),
                "role" to person.str("roleLabel").orEmpty(),
                "department" to departmentLabel(store, person.str("department")),
                "open" to mine.size,
                "overdue" to mine.count { it.late },
                "oldestDays" to mine.maxOf { it.days },
            )
        }
        return Reply.ok(
            jsonOf(
                "summary" to listOf(
                    jsonOf("key" to "stuck", "label" to "Stuck", "value" to stuck.size, "alarm" to stuck.isNotEmpty()),
                    jsonOf("key" to "pool", "label" to "Unassigned", "value" to pool.size, "alarm" to pool.isNotEmpty()),
                    jsonOf("key" to "drafts", "label" to "Drafts", "value" to drafts.size),
                    jsonOf("key" to "open", "label" to "Open tasks", "value" to lines.size),
                ),
                "stuck" to stuck.map { it.dto },
                "candidates" to candidates(store, all),
                "pool" to pool.map { it.dto },
                "drafts" to drafts.map { it.dto },
                "byPerson" to byPerson,
                "unassigned" to all.count { it.pooled },
                "viewer" to jsonOf("id" to call.meId, "role" to me.str("role"), "department" to me.str("department")),
                "scope" to scope,
            ),
        )
    }

    private fun departmentLabel(store: Store, key: String?): String? =
        store.config.objs("departments").firstOrNull { it.str("key") == key }?.str("label") ?: key

    /** The department that serves a permission: that of the first active holder outside management. */
    private fun departmentOf(store: Store, permission: String?): String? =
        store.people.firstOrNull {
            it.bool("isActive") == true && it.str("department") != "management" && permission in it.strs("permissions")
        }?.str("department")

    /** Every open task of every workflow, as a StuckDto line. */
    private fun lines(store: Store, permissions: Set<String>): List<Line> {
        val now = Store.now()
        val out = mutableListOf<Line>()
        for (machine in Workflow.machines(store)) {
            for (record in store.all(machine.collection)) {
                val state = record.str("state")
                val task = machine.state(state)?.obj("task") ?: continue
                val ownerField = task.str("owner")
                val ownerId = ownerField?.let { record.str(it) }
                val owner = ownerId?.let { store.person(it) }
                val queue = task.str("queue") ?: task.str("permission")
                val since = record.str("stateSince")?.let(Instant::parse) ?: now
                val standing = Duration.between(since, now).toMinutes().toInt().coerceAtLeast(0)
                val norm = (task.int("normDays") ?: 1) * 24 * 60
                val department = owner?.str("department") ?: departmentOf(store, queue)
                // The move that assigns this state, when the viewer may make it.
                val assign = machine.from(state).firstOrNull {
                    it.bool("assign") == true && (it.str("permission") == null || it.str("permission") in permissions)
                }?.str("to")
                val dto = jsonOf(
                    "entity" to machine.entity,
                    "entityId" to record.str("id"),
                    "reference" to Workflow.referenceOf(store, record),
                    "vehicle" to Workflow.vehicleOf(store, record),
                    "stage" to machine.label(state),
                    "ownerId" to ownerId,
                    "ownerName" to (owner?.str("name") ?: if (ownerField == null) departmentLabel(store, department).orEmpty() else ""),
                    "days" to standing / (24 * 60),
                    "standingMinutes" to standing,
                    "normMinutes" to norm,
                    "waitingFor" to task.str("title").orEmpty(),
                    "department" to department.orEmpty(),
                    "queue" to queue?.let { q -> store.config.objs("permissions").firstOrNull { it.str("key") == q }?.str("label") ?: q },
                    "progress" to if (machine.entity == "offer") Workflow.progress(store, machine, record) else null,
                    "remindedAt" to record.str("remindedAt"),
                    "assignTo" to assign?.takeIf { ownerId == null },
                    "reassignTo" to assign?.takeIf { ownerId != null },
                    "dealId" to record.str("id")?.takeIf { machine.entity == "deal" },
                )
                out += Line(dto, ownerId, ownerField != null && ownerId == null, state == "draft", standing > norm, department, standing / (24 * 60))
            }
        }
        return out
    }

    /** Who may take the pooled work: active people of the queue's department holding its permission, with their load. */
    private fun candidates(store: Store, lines: List<Line>): List<JsonObject> {
        val queues = Workflow.machines(store).flatMap { machine ->
            machine.transitions.filter { it.bool("assign") == true }.flatMap { it.strs("from") }
                .mapNotNull { machine.state(it)?.obj("task")?.str("queue") }
        }.toSet()
        return store.people.filter { person ->
            person.bool("isActive") == true && queues.any { q ->
                q in person.strs("permissions") && person.str("department") == departmentOf(store, q)
            }
        }.map { person ->
            val mine = lines.filter { it.ownerId == person.str("id") }
            jsonOf(
                "id" to person.str("id"), "name" to person.str("name"), "role" to person.str("roleLabel").orEmpty(),
                "open" to mine.size, "overdue" to mine.count { it.late },
            )
        }
    }
}
