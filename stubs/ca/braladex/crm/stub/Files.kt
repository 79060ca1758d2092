// Stand-in for the company's CRM server (the real one cannot be had here): uploads and file bytes.
package ca.braladex.crm.stub

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject

/**
 * POST files (multipart: file, entityKind, entityId, kind, dealState?, visibility) keeps the bytes
 * in the "files" record as base64 "content"; GET files/{id} answers them, scaled to ?w= for images.
 */
object Files {
    fun routes() = listOf(
        Route("POST", "files", handler = ::upload),
        Route("GET", "files/{id}", handler = ::bytes),
    )

    private fun upload(call: Call): Reply {
        val key = call.header("Idempotency-Key")
        call.store.all("files").firstOrNull { key != null && it.str("idempotencyKey") == key }?.let { return Reply.ok(dto(it)) }
        val parts = multipart(call.bytes, call.contentType ?: "")
        val file = parts["file"] ?: throw Problem(422, "missing", "file is required")
        fun text(name: String) = parts[name]?.bytes?.decodeToString()?.takeIf { it.isNotBlank() }
        val record = jsonOf(
            "id" to call.store.nextId("f"),
            "name" to (file.filename ?: "file"),
            "contentType" to (file.contentType ?: "application/octet-stream"),
            "kind" to (text("kind") ?: "document"),
            "entityKind" to (text("entityKind") ?: throw Problem(422, "missing", "entityKind is required")),
            "entityId" to (text("entityId") ?: throw Problem(422, "missing", "entityId is required")),
            "dealState" to text("dealState"),
            "visibility" to (text("visibility") ?: "internal"),
            "uploadedBy" to call.meId,
            "uploadedAt" to Store.now().toString(),
            "size" to file.bytes.size,
            "idempotencyKey" to key,
            "content" to Base64.getEncoder().encodeToString(file.bytes),
        )
        return Reply.created(dto(call.store.put("files", record)))
    }

    private fun dto(file: JsonObject) = jsonOf("id" to file.str("id"), "name" to file.str("name"), "kind" to file.str("kind"))

    private fun bytes(call: Call): Reply {
        val file = call.store.get("files", call.param("id")) ?: throw Problem(404, "not_found", "No such file")
        val content = contentOf(file)
        val width = call.query["w"]?.toIntOrNull()
        val image = if (width != null) runCatching { ImageIO.read(content.inputStream()) }.getOrNull() else null
        if (width == null || image == null) return Reply(200, bytes = content, contentType = file.str("contentType") ?: "application/octet-stream")
        return Reply(200, bytes = png(scaled(image, width)), contentType = "image/png")
    }

    /** The stored bytes of a file record; empty when it has none. */
    fun contentOf(file: JsonObject): ByteArray = file.str("content")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)

    fun scaled(image: BufferedImage, width: Int): BufferedImage {
        val height = maxOf(1, image.height * width / maxOf(1, image.width))
        return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also { out ->
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(image, 0, 0, width, height, null)
            g.dispose()
        }
    }

    fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    class Part(val bytes: ByteArray, val filename: String?, val contentType: String?)

    /** The named parts of a multipart/form-data body. */
    private fun multipart(body: ByteArray, contentType: String): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: throw Problem(400, "body", "Not a multipart body")
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { chunk ->
            val split = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val head = chunk.substring(0, split)
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            val type = Regex("""(?i)content-type:\s*(\S+)""").find(head)?.groupValues?.get(1)
            name to Part(chunk.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1), filename, type)
        }.toMap()
    }
}
