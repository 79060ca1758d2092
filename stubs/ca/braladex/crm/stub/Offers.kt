// Stand-in for the company's CRM server (the real one cannot be had here): offers/{id}, POST dealers, failure-reasons, approvals.
package ca.braladex.crm.stub

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

/**
 * The offer as OfferDto (its checklist computed from the kind's required items and the files
 * kept for it), the dealers a buyer adds from the offer form, the failure codes, and the
 * manager's approval queue.
 */
object Offers {
    fun routes(): List<Route> = listOf(
        Route("GET", "offers/{id}", handler = ::offer),
        Route("POST", "dealers", handler = ::createDealer),
        Route("GET", "failure-reasons", handler = ::failureReasons),
        Route("GET", "approvals", handler = ::approvals),
    )

    private fun offer(call: Call): Reply {
        val record = call.store.get("offers", call.param("id")) ?: throw Problem(404, "not_found", "No offer ${call.param("id")}")
        return Reply.ok(dto(call.store, record))
    }

    /**
     * OfferDto of a stored offer. Each "Reject" in its history started a new attempt; the last
     * one's reason is the previous attempt's.
     */
    fun dto(store: Store, offer: JsonObject): JsonObject {
        val machine = Workflow.machine(store, "offers")!!
        val id = offer.str("id")
        val item = offer.str("itemId")?.let { store.get("items", it) }
        val request = offer.str("requestId")?.let { store.get("requests", it) }
        val rejections = offer.objs("history").filter { it.str("to") == "rejected" }
        val since = offer.str("stateSince")?.let(Instant::parse) ?: Store.now()
        val documents = store.all("files").filter { it.str("entityKind") in machine.names && it.str("entityId") == id }
        return JsonObject(offer - "history").with(
            "stateLabel" to machine.label(offer.str("state")),
            "reference" to Workflow.referenceOf(store, offer),
            "position" to (item?.int("position") ?: 0),
            "positionsInRequest" to store.all("items").count { it.str("requestId") == offer.str("requestId") },
            "vehicle" to Workflow.vehicleOf(store, offer),
            "documents" to documents.map { f ->
                jsonOf(
                    "id" to f.str("id"),
                    "name" to f.str("name").orEmpty(),
                    "kind" to f.str("kind").orEmpty(),
                    "uploadedByName" to f.str("uploadedBy")?.let { store.person(it)?.str("name") }.orEmpty(),
                    "uploadedAt" to f.str("uploadedAt").orEmpty(),
                    "size" to (f.int("size") ?: Files.contentOf(f).size),
                    "fileType" to f.str("name")?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() },
                )
            },
            "progress" to Workflow.progress(store, machine, offer),
            "attempt" to (offer.int("attempt") ?: 1) + rejections.size,
            "previousAttempt" to rejections.lastOrNull()?.let {
                jsonOf("id" to "$id-${rejections.size}", "reason" to it.str("reason"), "at" to it.str("at"))
            },
            "buyerName" to offer.str("buyerId")?.let { store.person(it)?.str("name") }.orEmpty(),
            "standingDays" to Duration.between(since, Store.now()).toDays().toInt().coerceAtLeast(0),
            "destinationCountry" to request?.str("destinationCountry"),
            "competingOffers" to store.all("offers").count {
                it.str("id") != id && it.str("itemId") == offer.str("itemId") && machine.isOpen(it.str("state"))
            },
            "clientName" to request?.str("clientId")?.let { store.get("clients", it)?.str("name") },
        )
    }

    /** A dealer typed into the offer form joins the dealers' book. */
    private fun createDealer(call: Call): Reply {
        call.require("offer.create")
        val dealer = jsonOf(
            "id" to call.store.nextId("d"),
            "name" to call.need("name").trim(),
            "country" to call.body.str("country"),
            "createdBy" to call.meId,
            "createdAt" to Store.now().toString(),
        )
        call.store.put("dealers", dealer)
        return Reply.created(jsonOf("id" to dealer.str("id")))
    }

    private fun failureReasons(call: Call): Reply =
        Reply.ok(jsonOf("reasons" to call.store.config.objs("failureReasons")))

    /** The submitted offers, longest waiting first, and how many were approved or sent back today. */
    private fun approvals(call: Call): Reply {
        call.require("offer.approve")
        val today = Store.now().atZone(ZoneOffset.UTC).toLocalDate()
        val offers = call.store.all("offers")
        val waiting = offers.filter { it.str("state") == "submitted" }.sortedBy { it.str("stateSince") }
        val reviewed = offers.sumOf { offer ->
            offer.objs("history").count { line ->
                line.str("from") == "submitted" && line.str("to") != "submitted" &&
                    line.str("at")?.let { Instant.parse(it).atZone(ZoneOffset.UTC).toLocalDate() } == today
            }
        }
        return Reply.ok(
            jsonOf("offers" to waiting.map { dto(call.store, it) }, "reviewedToday" to reviewed, "total" to waiting.size),
        )
    }
}
