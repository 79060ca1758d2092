// Stand-in for the company's CRM server (the real one cannot be had here): requests.
package ca.braladex.crm.stub

import kotlinx.serialization.json.JsonObject

object Requests {
    fun routes(): List<Route> = listOf(
        Route("GET", "requests", handler = ::list),
        Route("POST", "requests", handler = ::create),
    )

    // ── GET requests?query=&scope=open|all ────────────────────────────────

    /** RequestListDto: the requests matching the query, only those with an open position unless scope is "all". */
    private fun list(call: Call): Reply {
        call.require("screen.requests")
        val store = call.store
        val items = Workflow.machine(store, "request_item")!!
        val offers = Workflow.machine(store, "offer")!!
        val all = call.query["scope"] == "all"
        val query = call.query["query"].orEmpty().trim()
        val rows = store.all("requests")
            .map { request -> rowOf(call, items, request) }
            .filter { row -> all || row.objs("items").any { items.isOpen(it.str("state")) } }
            .filter { row ->
                query.isEmpty() || listOfNotNull(row.str("reference"), row.obj("client")?.str("name"))
                    .plus(row.objs("items").map { it.str("vehicle").orEmpty() })
                    .any { it.contains(query, ignoreCase = true) }
            }
            .sortedByDescending { it.str("createdAt") }
        val unassigned = rows.sumOf { row ->
            row.objs("items").count { item -> store.get("items", item.str("id")!!)?.let { it.str("state") == "new" && it.str("ownerId") == null } == true }
        }
        return Reply.ok(
            jsonOf(
                "requests" to rows,
                "scope" to if (all) "all" else "open",
                "unassigned" to unassigned,
                "itemStateLabels" to items.states.associate { it.str("key") to it.str("label") },
                "offerStateLabels" to offers.states.associate { it.str("key") to it.str("label") },
            ),
        )
    }

    /** RequestRowDto; the client is shown only to those who may open the client book. */
    private fun rowOf(call: Call, machine: Machine, request: JsonObject): JsonObject {
        val store = call.store
        val client = request.str("clientId")?.let { store.get("clients", it) }
        val hidden = client != null && "screen.clients" !in call.permissions
        val positions = store.all("items").filter { it.str("requestId") == request.str("id") }.sortedBy { it.int("position") }
        val open = positions.count { machine.isOpen(it.str("state")) }
        return jsonOf(
            "id" to request.str("id"),
            "reference" to request.str("reference"),
            "createdAt" to request.str("createdAt"),
            "createdBy" to nameOf(store, request.str("createdBy")),
            "client" to client?.takeIf { !hidden }?.let { jsonOf("id" to it.str("id"), "name" to it.str("name")) },
            "clientHidden" to hidden,
            "clientOwner" to client?.takeIf { !hidden }?.let { nameOf(store, it.str("ownerId")) },
            "priority" to (request.str("priority") ?: "medium"),
            "deadline" to request.str("deadline"),
            "destinationCountry" to request.str("destinationCountry"),
            "destinationPort" to request.str("destinationPort"),
            "incoterms" to request.str("incoterms"),
            "searchCountries" to request.strs("searchCountries"),
            "targetPrice" to request.num("targetPrice"),
            "targetCurrency" to request.str("targetCurrency"),
            "notes" to request.str("notes"),
            "items" to positions.map { itemOf(call, machine, it) },
            "standing" to "$open of ${positions.size} " + (if (positions.size == 1) "position" else "positions") + " open",
        )
    }

    /** RequestItemDto: the position's state, buyer, offers and deal; Cancel while the caller may cancel it. */
    private fun itemOf(call: Call, machine: Machine, item: JsonObject): JsonObject {
        val store = call.store
        val id = item.str("id")
        val cancel = machine.from(item.str("state")).firstOrNull { it.str("to") == "cancelled" }
        return jsonOf(
            "id" to id,
            "position" to (item.int("position") ?: 1),
            "vehicle" to Workflow.vehicleOf(store, item),
            "state" to item.str("state"),
            "assignee" to item.str("ownerId")?.let { nameOf(store, it) },
            "colour" to item.str("exteriorColor"),
            "dealId" to store.all("deals").firstOrNull { it.str("itemId") == id }?.str("id"),
            "canCancel" to (cancel != null && cancel.str("permission").let { it == null || it in call.permissions }),
            "closeReason" to item.str("closeReason"),
            "offerRefs" to store.all("offers").filter { it.str("itemId") == id }.map { offer ->
                jsonOf(
                    "id" to offer.str("id"),
                    "state" to offer.str("state"),
                    "reference" to (offer.str("reference") ?: Workflow.referenceOf(store, offer)),
                )
            },
        )
    }

    private fun nameOf(store: Store, personId: String?): String? = personId?.let { store.person(it)?.str("name") ?: it }

    // ── POST requests ─────────────────────────────────────────────────────

    /**
     * Takes a NewRequest: the client (an existing one by id, else a new one by name), the request
     * with the next reference, and one position per unit, each waiting in the buyers' queue.
     * Answers IntakeResultDto.
     */
    private fun create(call: Call): Reply {
        call.require("request.create")
        val store = call.store
        val body = call.body
        val given = body.obj("client") ?: throw Problem(422, "missing", "client is required")
        val units = body.objs("items")
        if (units.isEmpty()) throw Problem(422, "missing", "A request needs at least one vehicle")
        units.forEach {
            if (it.str("make").isNullOrBlank() || it.str("model").isNullOrBlank()) throw Problem(422, "missing", "Each vehicle needs a make and a model")
        }
        val now = Store.now().toString()
        val client = given.str("id")?.takeIf { it.isNotBlank() }?.let {
            store.get("clients", it) ?: throw Problem(422, "client", "No client $it")
        } ?: store.put(
            "clients",
            jsonOf(
                "id" to store.nextId("c"),
                "name" to (given.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Problem(422, "missing", "The client's name is required")),
                "type" to "",
                "phone" to given.str("phone"),
                "email" to given.str("email"),
                "ownerId" to call.meId,
                "createdAt" to now,
            ),
        )
        val number = (store.all("requests").mapNotNull { it.str("reference")?.substringAfter("R-")?.toIntOrNull() }.maxOrNull() ?: 1000) + 1
        val request = store.put(
            "requests",
            jsonOf(
                "id" to "r-$number",
                "reference" to "R-$number",
                "clientId" to client.str("id"),
                "createdBy" to call.meId,
                "createdAt" to now,
                "priority" to (body.str("priority") ?: "medium"),
                "deadline" to body.str("deadline"),
                "destinationCountry" to body.str("destinationCountry"),
                "destinationPort" to body.str("destinationPort"),
                "incoterms" to body.str("incoterms"),
                "searchCountries" to body.strs("searchCountries"),
                "targetPrice" to body.num("targetPrice"),
                "targetCurrency" to body.str("targetCurrency"),
                "notes" to body.str("notes"),
            ),
        )
        val first = Workflow.machine(store, "request_item")!!.states.first().str("key")
        var position = 0
        val made = units.flatMap { unit -> List((unit.int("quantity") ?: 1).coerceAtLeast(1)) { unit } }.map { unit ->
            val item = store.put(
                "items",
                JsonObject(unit.filterKeys { it != "quantity" }).with(
                    "id" to store.nextId("i"),
                    "requestId" to request.str("id"),
                    "position" to ++position,
                    "state" to first,
                    "version" to 1,
                    "ownerId" to null,
                    "salesId" to call.meId,
                    "stateSince" to now,
                    "createdAt" to now,
                    "history" to listOf(jsonOf("at" to now, "by" to call.meId, "byName" to call.me.str("name"), "from" to null, "to" to first)),
                ),
            )
            jsonOf("id" to item.str("id"), "position" to position, "label" to Workflow.vehicleOf(store, item))
        }
        return Reply.created(
            jsonOf("requestId" to request.str("id"), "reference" to request.str("reference"), "clientId" to client.str("id"), "items" to made),
        )
    }
}
