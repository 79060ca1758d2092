// Stand-in for the company's CRM server (the real one cannot be had here): pricing, to-send, composition, masks and pages.
package ca.braladex.crm.stub

import java.awt.Color
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject

/**
 * GET pricing (approved offers) and GET to-send (priced and sent ones) computed from the offers'
 * states; PUT offers/{id}/composition keeps the offer text on the offer and shared/sortOrder on
 * its files (a shared file has visibility "client"); masks are kept on the file record and the
 * pages of an image are rendered from its bytes with those masks painted over them.
 */
object Pricing {
    fun routes(): List<Route> = listOf(
        Route("GET", "pricing", handler = ::pricing),
        Route("GET", "to-send", handler = ::toSend),
        Route("PUT", "offers/{id}/composition", handler = ::composition),
        Route("GET", "files/{id}/masks", handler = ::masks),
        Route("PUT", "files/{id}/masks", handler = ::saveMasks),
        Route("GET", "files/{id}/pages/{n}", handler = ::page),
    )

    private fun pricing(call: Call): Reply {
        call.require("offer.price")
        val offers = call.store.all("offers").filter { it.str("state") == "approved" }.sortedBy { it.str("stateSince") }
        return Reply.ok(jsonOf("offers" to offers.map { offerDto(call.store, it, sharedOnly = false) }))
    }

    /** Priced offers first, then those sent and waiting for the answer; only the shared files go. */
    private fun toSend(call: Call): Reply {
        call.require("offer.send")
        val offers = call.store.all("offers").filter { it.str("state") in setOf("priced", "sent") }
            .sortedWith(compareBy({ it.str("state") != "priced" }, { it.str("stateSince") }))
        return Reply.ok(jsonOf("offers" to offers.map { offerDto(call.store, it, sharedOnly = true) }))
    }

    /** Saves the text and what the client sees; the version stays, so a release after it still holds. */
    private fun composition(call: Call): Reply {
        call.require("offer.price")
        val offer = call.store.get("offers", call.param("id")) ?: throw Problem(404, "not_found", "No such offer")
        if (offer.str("state") != "approved") throw Problem(409, "state", "This offer is not waiting for a price any more")
        val own = filesOf(call.store, offer).associateBy { it.str("id") }
        val picks = call.body.objs("files")
        picks.forEach { if (it.str("id") !in own) throw Problem(422, "file", "File ${it.str("id")} is not on this offer") }
        picks.forEach { pick ->
            call.store.update("files", pick.str("id")!!) {
                it.with("visibility" to if (pick.bool("shared") == true) "client" else "internal", "sortOrder" to (pick.int("sortOrder") ?: 0))
            }
        }
        call.store.put("offers", offer.with("offerText" to call.body.str("offerText")))
        return Reply.ok(jsonOf("sharedCount" to filesOf(call.store, offer).count(::shared)))
    }

    private fun masks(call: Call): Reply {
        val file = fileOf(call)
        return Reply.ok(masksDto(file))
    }

    private fun saveMasks(call: Call): Reply {
        call.require("offer.price")
        val file = fileOf(call)
        if (imageOf(file) == null) throw Problem(422, "redactable", "This file cannot be shown page by page")
        val masks = call.body.objs("masks").map { m ->
            if (listOf("x", "y", "w", "h").any { m.num(it) == null }) throw Problem(422, "mask", "A mask needs x, y, w and h")
            jsonOf("page" to (m.int("page") ?: 0), "x" to m.num("x"), "y" to m.num("y"), "w" to m.num("w"), "h" to m.num("h"), "fill" to (m.str("fill") ?: "white"))
        }
        return Reply.ok(masksDto(call.store.put("files", file.with("masks" to masks))))
    }

    /** The page as PNG with the file's masks of that page painted: white, or the colour beside the mask. */
    private fun page(call: Call): Reply {
        val file = fileOf(call)
        val image = imageOf(file) ?: throw Problem(404, "not_found", "This file has no pages to show")
        if (call.param("n") != "0") throw Problem(404, "not_found", "No such page")
        val out = Files.scaled(image, image.width)
        val g = out.createGraphics()
        for (m in file.objs("masks").filter { (it.int("page") ?: 0) == 0 }) {
            val x = (m.num("x")!! * out.width).toInt()
            val y = (m.num("y")!! * out.height).toInt()
            g.color = if (m.str("fill") == "sample") Color(out.getRGB((x - 1).coerceIn(0, out.width - 1), (y - 1).coerceIn(0, out.height - 1)))
            else Color.WHITE
            g.fillRect(x, y, maxOf(1, (m.num("w")!! * out.width).toInt()), maxOf(1, (m.num("h")!! * out.height).toInt()))
        }
        g.dispose()
        return Reply(200, bytes = Files.png(out), contentType = "image/png")
    }

    private fun fileOf(call: Call): JsonObject = call.store.get("files", call.param("id")) ?: throw Problem(404, "not_found", "No such file")

    /** The file's bytes read as an image; null when they are not one (PDFs here have no renderer). */
    private fun imageOf(file: JsonObject) = runCatching { ImageIO.read(Files.contentOf(file).inputStream()) }.getOrNull()

    private fun masksDto(file: JsonObject): JsonObject {
        val redactable = imageOf(file) != null
        return jsonOf("fileId" to file.str("id"), "redactable" to redactable, "pages" to if (redactable) 1 else 0, "masks" to file.arr("masks"))
    }

    private fun shared(file: JsonObject) = file.str("visibility") == "client"

    private fun filesOf(store: Store, offer: JsonObject): List<JsonObject> =
        store.all("files").filter { it.str("entityKind") in setOf("offer", "offers") && it.str("entityId") == offer.str("id") }

    /** EditorOfferDto; the client is the one named when it was sent, else the request's client. */
    private fun offerDto(store: Store, offer: JsonObject, sharedOnly: Boolean): JsonObject {
        val client = offer.str("clientName") ?: offer.str("requestId")?.let { store.get("requests", it) }
            ?.str("clientId")?.let { store.get("clients", it) }?.str("name")
        val since = offer.str("stateSince")?.let(Instant::parse) ?: Store.now()
        val files = filesOf(store, offer).filter { !sharedOnly || shared(it) }.sortedBy { it.int("sortOrder") ?: 0 }
        return jsonOf(
            "id" to offer.str("id"),
            "version" to (offer.int("version") ?: 1),
            "state" to offer.str("state"),
            "reference" to Workflow.referenceOf(store, offer),
            "vehicle" to Workflow.vehicleOf(store, offer),
            "clientName" to client,
            "buyerName" to offer.str("buyerId")?.let { store.person(it)?.str("name") }.orEmpty(),
            "purchasePrice" to offer.num("purchasePrice"),
            "purchaseCurrency" to offer.str("purchaseCurrency"),
            "dealerName" to offer.str("dealerName"),
            "waitingDays" to Duration.between(since, Store.now()).toDays().toInt().coerceAtLeast(0),
            "offerText" to offer.str("offerText"),
            "finalPrice" to offer.num("finalPrice"),
            "saleCurrency" to offer.str("saleCurrency"),
            "files" to files.map { f ->
                jsonOf(
                    "id" to f.str("id"), "name" to f.str("name").orEmpty(), "kind" to f.str("kind").orEmpty(),
                    "sizeBytes" to Files.contentOf(f).size, "shared" to shared(f), "sortOrder" to (f.int("sortOrder") ?: 0),
                    "sendAs" to f.str("sendAs").orEmpty(), "title" to f.str("title").orEmpty(),
                )
            },
        )
    }
}
