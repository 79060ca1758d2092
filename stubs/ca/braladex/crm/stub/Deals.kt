// Stand-in for the company's CRM server (the real one cannot be had here): the deals list, the deal card, its history and comments.
package ca.braladex.crm.stub

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** GET deals (query, scope), GET deals/{id}, its history and comments, POST a comment. */
object Deals {
    fun routes(): List<Route> = listOf(
        Route("GET", "deals", handler = ::list),
        Route("GET", "deals/{id}", handler = ::card),
        Route("GET", "deals/{id}/history", handler = ::history),
        Route("GET", "deals/{id}/comments", handler = ::comments),
        Route("POST", "deals/{id}/comments", handler = ::comment),
    )

    private fun machine(store: Store): Machine = Workflow.machine(store, "deal")!!

    private fun deal(call: Call): JsonObject {
        call.require("screen.deals")
        return call.store.get("deals", call.param("id")) ?: throw Problem(404, "not_found", "No deal ${call.param("id")}")
    }

    private fun clientOf(store: Store, deal: JsonObject): JsonObject? =
        deal.str("requestId")?.let { store.get("requests", it) }?.str("clientId")?.let { store.get("clients", it) }

    private fun standing(record: JsonObject): Int =
        record.str("stateSince")?.let { Duration.between(Instant.parse(it), Store.now()).toDays().toInt().coerceAtLeast(0) } ?: 0

    /** DealsDto: the deals whose reference, client or vehicle holds the query, in the scope; counts over the query. */
    private fun list(call: Call): Reply {
        call.require("screen.deals")
        val store = call.store
        val machine = machine(store)
        val query = call.query["query"].orEmpty().trim()
        val scope = call.query["scope"]?.ifBlank { null } ?: "open"
        val matching = store.all("deals").filter { deal ->
            query.isEmpty() || listOfNotNull(
                deal.str("id"), Workflow.referenceOf(store, deal), Workflow.vehicleOf(store, deal), clientOf(store, deal)?.str("name"),
            ).any { it.contains(query, ignoreCase = true) }
        }
        val shown = matching.filter { deal ->
            when (scope) {
                "open" -> machine.isOpen(deal.str("state"))
                "all" -> true
                "failed", "closed" -> deal.str("state") == scope
                else -> throw Problem(422, "scope", "No such scope: $scope")
            }
        }
        val rows = shown.map { deal ->
            jsonOf(
                "id" to deal.str("id"),
                "state" to deal.str("state"),
                "reference" to Workflow.referenceOf(store, deal),
                "vehicle" to Workflow.vehicleOf(store, deal),
                "clientName" to clientOf(store, deal)?.str("name"),
                "salesName" to deal.str("salesId")?.let { store.person(it)?.str("name") }.orEmpty(),
                "standingDays" to standing(deal),
            )
        }
        return Reply.ok(
            jsonOf(
                "deals" to rows,
                "counts" to jsonOf(
                    "total" to matching.size,
                    "open" to matching.count { machine.isOpen(it.str("state")) },
                    "done" to matching.count { it.str("state") == "closed" },
                    "failed" to matching.count { it.str("state") == "failed" },
                ),
                "scope" to scope,
                "stageLabels" to machine.states.associate { it.str("key")!! to it.str("label") },
                "stagePath" to path(machine),
            ),
        )
    }

    /** The stages a deal walks on its way to delivery; failed is off the path. */
    private fun path(machine: Machine): List<String> = machine.states.filter { it.bool("offPath") != true }.mapNotNull { it.str("key") }

    /**
     * The day each stage on the path was reached: from the history, the record's "{state}At", the
     * creation day for the first and stateSince for the current; a stage passed on the way
     * without a known day takes the day of the next one known (the failure's for the last one).
     */
    private fun stages(machine: Machine, deal: JsonObject): List<JsonObject> {
        val keys = path(machine)
        val state = deal.str("state")
        val failure = deal.objs("history").lastOrNull { it.str("to") == "failed" }
        val reached = keys.indexOf(if (state == "failed") failure?.str("from") else state)
        val known = keys.mapIndexed { i, key ->
            if (i > reached) null
            else deal.objs("history").lastOrNull { it.str("to") == key }?.str("at")
                ?: deal.str("${key}At")
                ?: (if (key == state) deal.str("stateSince") else null)
                ?: (if (i == 0) deal.str("createdAt") else null)
        }
        val days = known.toMutableList()
        for (i in reached downTo 0) if (days[i] == null) days[i] = if (i == reached) failure?.str("at") else days[i + 1]
        return keys.mapIndexed { i, key -> jsonOf("state" to key, "at" to days[i]) }
    }

    /** DealCardDto; purchase figures need offer.purchase or deal.margin, the rate and the margin deal.margin. */
    private fun card(call: Call): Reply {
        val deal = deal(call)
        val store = call.store
        val machine = machine(store)
        val offer = deal.str("offerId")?.let { store.get("offers", it) } ?: JsonObject(emptyMap())
        val item = deal.str("itemId")?.let { store.get("items", it) }
        val request = deal.str("requestId")?.let { store.get("requests", it) }
        val others = store.all("items").filter { it.str("requestId") == deal.str("requestId") && it.str("id") != deal.str("itemId") }
        val sibling = others.map { other ->
            when (store.all("deals").firstOrNull { it.str("itemId") == other.str("id") }?.str("state") ?: other.str("state")) {
                "closed" -> "won"
                "failed", "cancelled", "no_match" -> "cancelled"
                else -> "inProgress"
            }
        }
        val files = store.all("files").filter { it.str("entityKind") in machine.names && it.str("entityId") == deal.str("id") }
        val photos = files.filter { it.str("kind") == "photo" }.map { f ->
            jsonOf(
                "id" to f.str("id"), "name" to f.str("name"), "dealState" to f.str("dealState"),
                "uploadedAt" to f.str("uploadedAt"), "shared" to (f.str("visibility") == "client"),
            )
        }
        val papers = files.filter { it.str("kind") == "document" }.map { f ->
            jsonOf("kind" to f.str("kind"), "label" to f.str("name"), "fileId" to f.str("id"), "generatedAt" to f.str("uploadedAt"), "reached" to true)
        }
        val permissions = call.permissions
        val purchase = "offer.purchase" in permissions || "deal.margin" in permissions
        val margin = "deal.margin" in permissions
        val rate = deal.num("exchangeRate") ?: offer.num("exchangeRate")
            ?: if (offer.str("purchaseCurrency") == offer.str("saleCurrency")) 1.0 else null
        val finalPrice = offer.num("finalPrice")
        val paid = offer.num("purchasePrice")
        fun name(id: String?) = id?.let { store.person(it)?.str("name") }
        return Reply.ok(
            jsonOf(
                "id" to deal.str("id"),
                "state" to deal.str("state"),
                "version" to (deal.int("version") ?: 1),
                "reference" to Workflow.referenceOf(store, deal),
                "vehicle" to Workflow.vehicleOf(store, deal),
                "standingDays" to standing(deal),
                "salesName" to name(deal.str("salesId")).orEmpty(),
                "deliveryAddress" to deal.str("deliveryAddress"),
                "failureReason" to deal.str("failureReason"),
                "failedBy" to deal.str("failedBy"),
                "failedAt" to deal.str("failedAt"),
                "position" to (item?.int("position") ?: 1),
                "positionsInRequest" to others.size + 1,
                "exteriorColor" to offer.str("exteriorColor"),
                "destinationCountry" to request?.str("destinationCountry"),
                "siblings" to jsonOf(
                    "won" to sibling.count { it == "won" },
                    "inProgress" to sibling.count { it == "inProgress" },
                    "cancelled" to sibling.count { it == "cancelled" },
                ),
                "stages" to stages(machine, deal),
                "photos" to photos,
                "sharedPhotos" to photos.count { it.bool("shared") == true },
                "papers" to papers,
                "offerText" to offer.str("offerText"),
                "clientName" to clientOf(store, deal)?.str("name"),
                "finalPrice" to finalPrice,
                "currency" to offer.str("saleCurrency"),
                "pricedBy" to offer.str("pricedBy"),
                "pricedAt" to offer.str("pricedAt"),
                "purchasePrice" to paid?.takeIf { purchase },
                "purchaseCurrency" to offer.str("purchaseCurrency")?.takeIf { purchase },
                "dealerId" to offer.str("dealerId"),
                "dealerName" to offer.str("dealerName"),
                "dealerCountry" to offer.str("dealerCountry"),
                "buyerName" to name(deal.str("buyerId")),
                "exchangeRate" to rate?.takeIf { margin },
                "exchangeRateDate" to (deal.str("exchangeRateDate") ?: offer.str("exchangeRateDate"))?.takeIf { margin },
                "margin" to (if (margin && finalPrice != null && paid != null && rate != null) Math.round((finalPrice - paid * rate) * 100) / 100.0 else null),
                "shipment" to offer.str("vin")?.let {
                    jsonOf("vin" to it, "vinLabel" to (Workflow.kindOf(store, offer)?.str("serialLabel") ?: "VIN"))
                },
                "stageLabels" to machine.states.associate { it.str("key")!! to it.str("label") },
                "stageShortLabels" to machine.states.associate { it.str("key")!! to (it.str("short") ?: it.str("label")) },
            ),
        )
    }

    /** HistoryEntryDto lines, oldest first: the opening, then each move with who made it and why. */
    private fun history(call: Call): Reply {
        val deal = deal(call)
        val machine = machine(call.store)
        val lines = deal.objs("history")
        val opened = if (lines.none { it.str("from") == null }) {
            listOf(jsonOf("what" to "Deal opened", "when" to deal.str("createdAt").orEmpty()))
        } else emptyList()
        return Reply.ok(
            js(
                opened + lines.map { line ->
                    val what = if (line.str("from") == null) "Deal opened" else machine.label(line.str("to"))
                    jsonOf(
                        "what" to listOfNotNull(what, line.str("reason"), line.str("note"), line.str("byName")).joinToString(" · "),
                        "when" to line.str("at").orEmpty(),
                    )
                },
            ),
        )
    }

    private fun commentDto(c: JsonObject) = jsonOf(
        "id" to c.str("id"), "author" to c.str("author"), "initial" to c.str("author").orEmpty().take(1),
        "body" to c.str("body"), "when" to c.str("at"),
    )

    private fun comments(call: Call): Reply {
        val deal = deal(call)
        return Reply.ok(js(call.store.all("comments").filter { it.str("entityId") == deal.str("id") }.map(::commentDto)))
    }

    /** Keeps a comment on the deal; 422 when it is blank. */
    private fun comment(call: Call): Reply {
        val deal = deal(call)
        val record = jsonOf(
            "id" to call.store.nextId("cm"),
            "entity" to "deal",
            "entityId" to deal.str("id"),
            "authorId" to call.meId,
            "author" to call.me.str("name"),
            "body" to call.need("body"),
            "at" to Store.now().toString(),
        )
        return Reply.created(commentDto(call.store.put("comments", record)))
    }
}
