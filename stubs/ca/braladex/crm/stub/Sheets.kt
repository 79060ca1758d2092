// Stand-in for the company's CRM server (the real one cannot be had here): POST offers, POST stock, PUT deals/{id}/delivery.
package ca.braladex.crm.stub

import java.time.Year
import kotlinx.serialization.json.JsonObject

/** The writes behind Today's sheets: an offer for a request item, a stock vehicle, a deal's delivery address. */
object Sheets {
    fun routes(): List<Route> = listOf(
        Route("POST", "offers", handler = ::createOffer),
        Route("POST", "stock", handler = ::createStock),
        Route("PUT", "deals/{id}/delivery", handler = ::delivery),
    )

    /** NewOffer: a draft for the position, which moves to "offered" and is the caller's from now on. */
    private fun createOffer(call: Call): Reply {
        call.require("offer.create")
        val store = call.store
        val items = Workflow.machine(store, "request_item")!!
        val item = store.get(items.collection, call.need("requestItemId"))
            ?: throw Problem(404, "not_found", "No such position")
        if (item.str("state") != "new") {
            throw Problem(409, "state", "This position is ${items.label(item.str("state")).lowercase()} now")
        }
        val attempt = store.all("offers").count { it.str("itemId") == item.str("id") } + 1
        val offer = draft(
            call, item.str("id"), item.str("requestId"), item.str("salesId"), attempt,
            "year" to item.int("year"), "make" to item.str("make"), "model" to item.str("model"),
            "trim" to item.str("trim"), "vehicleClass" to item.str("vehicleClass"),
        )
        Workflow.step(
            store, items, item.with("state" to "offered", "stateSince" to Store.now().toString(), "dueAt" to null,
                "ownerId" to (item.str("ownerId") ?: call.meId)),
            "new", "offered", call.meId, "Offer ${offer.str("id")} started", null, null,
        )
        return Reply.created(jsonOf("id" to offer.str("id")))
    }

    /** NewStock: a vehicle found with no client yet, kept as the caller's offer draft without a request. */
    private fun createStock(call: Call): Reply {
        call.require("offer.create")
        val make = call.need("make").trim()
        val model = call.need("model").trim()
        val year = call.body.int("year")
        val latest = Year.now().value + 1
        if (year != null && year !in 1900..latest) throw Problem(422, "year", "The year must be between 1900 and $latest")
        val offer = draft(call, null, null, null, 1, "year" to year, "make" to make, "model" to model, "stock" to true)
        return Reply.created(jsonOf("id" to offer.str("id")))
    }

    /** A new offer in the workflow's first state, owned by the caller, with its first history line. */
    private fun draft(
        call: Call, itemId: String?, requestId: String?, salesId: String?, attempt: Int, vararg vehicle: Pair<String, Any?>,
    ): JsonObject {
        val offers = Workflow.machine(call.store, "offer")!!
        val first = offers.states.first().str("key")
        val now = Store.now().toString()
        return call.store.put(
            offers.collection,
            jsonOf(
                "id" to call.store.nextId("o"), "itemId" to itemId, "requestId" to requestId, "state" to first,
                "version" to 1, "buyerId" to call.meId, "salesId" to salesId, "stateSince" to now, "createdAt" to now,
                "attempt" to attempt,
                "history" to listOf(jsonOf("at" to now, "by" to call.meId, "byName" to call.me.str("name"), "from" to null, "to" to first)),
            ).with(*vehicle),
        )
    }

    /** DeliveryRequest: the address (and notes) of an open deal; it lifts the "Delivered" blocker. */
    private fun delivery(call: Call): Reply {
        call.require("deal.delivery")
        val deals = Workflow.machine(call.store, "deal")!!
        val deal = call.store.get(deals.collection, call.param("id")) ?: throw Problem(404, "not_found", "No such deal")
        if (!deals.isOpen(deal.str("state"))) {
            throw Problem(409, "state", "This deal is ${deals.label(deal.str("state")).lowercase()} now")
        }
        val saved = call.store.put(
            deals.collection,
            deal.with(
                "deliveryAddress" to call.need("address").trim(),
                "deliveryNotes" to call.body.str("notes")?.takeIf { it.isNotBlank() },
                "collectedAt" to Store.now().toString(),
                "collectedBy" to call.meId,
            ),
        )
        return Reply.ok(jsonOf("deliveryAddress" to saved.str("deliveryAddress"), "deliveryNotes" to saved.str("deliveryNotes"), "collectedAt" to saved.str("collectedAt")))
    }
}
