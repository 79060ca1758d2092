// Stand-in for the company's CRM server (the real one cannot be had here): clients, dealers and nominees: lists, cards, notes and tags.
package ca.braladex.crm.stub

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * The three contact books. Lists are lookups anyone signed in may make (intake finds clients,
 * offers pick dealers); a card, a note or a tag needs the book's screen right. Tag kinds are the
 * seed's config "contactTags", each naming the kinds (slugs) it applies to.
 */
object Contacts {
    fun routes(): List<Route> = listOf(
        Route("GET", "clients", handler = { list(it, "clients") }),
        Route("GET", "dealers", handler = { list(it, "dealers") }),
        Route("GET", "nominees", handler = { list(it, "nominees") }),
        Route("GET", "clients/{id}", handler = ::client),
        Route("GET", "dealers/{id}", handler = ::dealer),
        Route("GET", "nominees/{id}", handler = ::nominee),
        Route("POST", "contacts/{kind}/{id}/notes", handler = ::addNote),
        Route("PUT", "contacts/{kind}/{id}/tags/{tag}", handler = ::setTag),
    )

    /** The fields the typed query is looked for in, as each book's search hint says. */
    private val searched = mapOf(
        "clients" to listOf("name", "email"),
        "dealers" to listOf("name", "city", "country"),
        "nominees" to listOf("name", "company"),
    )

    private fun list(call: Call, collection: String): Reply {
        val query = call.query["query"].orEmpty().trim()
        val rows = call.store.all(collection).filter { record ->
            query.isEmpty() || searched.getValue(collection).any { record.str(it)?.contains(query, ignoreCase = true) == true }
        }.sortedBy { it.str("name")?.lowercase() }
        return Reply.ok(
            when (collection) {
                "clients" -> jsonOf("clients" to rows.map { clientRow(it) })
                "dealers" -> jsonOf("dealers" to rows.map { dealerRow(call.store, it) }, "tags" to tagKinds(call.store))
                else -> jsonOf("nominees" to rows.map { nomineeOf(it) })
            },
        )
    }

    private fun tagKinds(store: Store) = store.config.objs("contactTags")

    private fun contact(call: Call, collection: String): JsonObject {
        call.require("screen.$collection")
        return call.store.get(collection, call.param("id")) ?: throw Problem(404, "not_found", "No such contact")
    }

    // ── clients ──────────────────────────────────────────────────────────

    private fun clientRow(c: JsonObject) = jsonOf(
        "id" to c.str("id"), "name" to c.str("name"), "type" to c.str("type").orEmpty(), "phone" to c.str("phone"), "email" to c.str("email"),
    )

    /** ClientCardResponse: the client, its notes and tags, and one history line per position it asked for. */
    private fun client(call: Call): Reply {
        val c = contact(call, "clients")
        val store = call.store
        val requests = store.all("requests").filter { it.str("clientId") == c.str("id") }.sortedByDescending { it.str("createdAt") }
        val itemMachine = Workflow.machine(store, "items")
        val dealMachine = Workflow.machine(store, "deals")
        val history = requests.flatMap { request ->
            store.all("items").filter { it.str("requestId") == request.str("id") }.map { item ->
                val deal = store.all("deals").firstOrNull { it.str("itemId") == item.str("id") }
                val offer = deal?.str("offerId")?.let { store.get("offers", it) }
                jsonOf(
                    "reference" to Workflow.referenceOf(store, item),
                    "vehicle" to Workflow.vehicleOf(store, item),
                    "state" to item.str("state"),
                    "stateLabel" to (itemMachine?.label(item.str("state")) ?: item.str("state")),
                    "requestedAt" to request.str("createdAt"),
                    "dealState" to deal?.str("state"),
                    "dealStateLabel" to deal?.let { dealMachine?.label(it.str("state")) ?: it.str("state") },
                    "finalPrice" to (deal?.num("finalPrice") ?: offer?.num("finalPrice")),
                    "saleCurrency" to (deal?.str("saleCurrency") ?: offer?.str("saleCurrency")),
                )
            }
        }
        val card = clientRow(c).with(
            "owner" to c.str("ownerId")?.let { store.person(it)?.str("name") },
            "country" to c.str("country"),
            "noteList" to c.objs("notes"),
            "tagList" to c.strs("tags").map { jsonOf("key" to it) },
            "history" to history,
        )
        return Reply.ok(jsonOf("client" to card, "tags" to tagKinds(store)))
    }

    // ── dealers ──────────────────────────────────────────────────────────

    private fun offersOf(store: Store, dealer: JsonObject) = store.all("offers").filter { it.str("dealerId") == dealer.str("id") }

    private fun dealsOf(store: Store, offers: List<JsonObject>): List<JsonObject> {
        val ids = offers.mapNotNull { it.str("id") }.toSet()
        return store.all("deals").filter { it.str("offerId") in ids }
    }

    private fun dealerRow(store: Store, d: JsonObject): JsonObject {
        val offers = offersOf(store, d)
        return jsonOf(
            "id" to d.str("id"), "name" to d.str("name"), "country" to d.str("country"), "city" to d.str("city"),
            "offers" to offers.size, "deals" to dealsOf(store, offers).size,
        )
    }

    /** DealerCardResponse: the dealer, its people, notes and tags, and its offers newest first with the deal each became. */
    private fun dealer(call: Call): Reply {
        val d = contact(call, "dealers")
        val store = call.store
        val offers = offersOf(store, d).sortedByDescending { it.str("createdAt") }
        val deals = dealsOf(store, offers)
        val offerMachine = Workflow.machine(store, "offers")
        val dealMachine = Workflow.machine(store, "deals")
        val history = offers.map { offer ->
            val deal = deals.firstOrNull { it.str("offerId") == offer.str("id") }
            jsonOf(
                "offerId" to offer.str("id"),
                "reference" to Workflow.referenceOf(store, offer),
                "vehicle" to Workflow.vehicleOf(store, offer),
                "state" to offer.str("state"),
                "stateLabel" to (offerMachine?.label(offer.str("state")) ?: offer.str("state")),
                "purchasePrice" to offer.num("purchasePrice"),
                "purchaseCurrency" to offer.str("purchaseCurrency"),
                "at" to offer.str("createdAt"),
                "outcome" to deal?.str("state"),
                "outcomeLabel" to deal?.let { "Deal: " + (dealMachine?.label(it.str("state")) ?: it.str("state")) },
            )
        }
        val card = dealerRow(store, d).with(
            "owner" to d.str("ownerId")?.let { store.person(it)?.str("name") },
            "lastSeenAt" to offers.firstOrNull()?.str("createdAt"),
            "tags" to d.strs("tags"),
            "address" to d.str("address"),
            "website" to d.str("website"),
            "notes" to d.str("about"),
            "contacts" to d.objs("contacts"),
            "noteList" to d.objs("notes"),
            "tagList" to d.strs("tags").map { jsonOf("key" to it) },
            "history" to history,
        )
        return Reply.ok(jsonOf("dealer" to card, "tags" to tagKinds(store)))
    }

    // ── nominees ─────────────────────────────────────────────────────────

    /** NomineeCardDto; a document's standing is read from its expiry against now. */
    private fun nomineeOf(n: JsonObject): JsonObject {
        val now = Store.now()
        val documents = n.objs("documents").map { doc ->
            val expires = doc.str("expiresAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
            doc.with(
                "standing" to when {
                    expires == null -> "unknown"
                    expires.isBefore(now) -> "expired"
                    expires.isBefore(now.plusSeconds(60L * 24 * 3600)) -> "expiring"
                    else -> "valid"
                },
            )
        }
        return jsonOf(
            "id" to n.str("id"), "name" to n.str("name"), "company" to n.str("company"), "country" to n.str("country"),
            "phone" to n.str("phone"), "email" to n.str("email"), "documents" to documents,
        )
    }

    private fun nominee(call: Call): Reply = Reply.ok(jsonOf("nominee" to nomineeOf(contact(call, "nominees"))))

    // ── notes and tags ───────────────────────────────────────────────────

    /** The collection a kind segment names ("clients" or "client"); nominees take no notes or tags. */
    private fun talkable(call: Call): Pair<String, JsonObject> {
        val kind = call.param("kind")
        val collection = listOf("clients", "dealers").firstOrNull { kind == it || kind == it.removeSuffix("s") }
            ?: throw Problem(404, "not_found", "No notes or tags on $kind")
        call.require("screen.$collection")
        val record = call.store.get(collection, call.param("id")) ?: throw Problem(404, "not_found", "No such contact")
        return collection to record
    }

    /** Adds the note on top and answers NotesDto, newest first. */
    private fun addNote(call: Call): Reply {
        val (collection, record) = talkable(call)
        val note = jsonOf(
            "id" to call.store.nextId("note"),
            "author" to (call.me.str("name") ?: call.me.str("email")),
            "authorId" to call.meId,
            "body" to call.need("body").trim(),
            "when" to Store.now().toString(),
        )
        val saved = call.store.put(collection, record.with("notes" to listOf(note) + record.objs("notes")))
        return Reply.created(jsonOf("notes" to saved.objs("notes")))
    }

    /** Sets or clears a tag this kind can carry; answers TagsDto with the contact's tags. */
    private fun setTag(call: Call): Reply {
        val (collection, record) = talkable(call)
        val tag = call.param("tag")
        val slug = collection.removeSuffix("s")
        val known = tagKinds(call.store).firstOrNull { it.str("key") == tag }
            ?: throw Problem(422, "tag", "No such tag: $tag")
        if (known.strs("appliesTo").isNotEmpty() && slug !in known.strs("appliesTo")) {
            throw Problem(422, "tag", "${known.str("label")} does not apply to a $slug")
        }
        val on = call.body.bool("on") ?: throw Problem(422, "missing", "on is required")
        val tags = record.strs("tags").filter { it != tag } + listOfNotNull(tag.takeIf { on })
        call.store.put(collection, record.with("tags" to tags))
        return Reply.ok(jsonOf("tags" to tags.map { jsonOf("key" to it) }))
    }
}
