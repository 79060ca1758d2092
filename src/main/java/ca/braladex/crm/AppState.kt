package ca.braladex.crm

import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ca.braladex.crm.data.BralaDexApi
import ca.braladex.crm.data.BlockerDto
import ca.braladex.crm.data.EditorOfferDto
import ca.braladex.crm.data.StuckDto
import ca.braladex.crm.data.TaskDto
import ca.braladex.crm.ui.Section
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Keys the half-finished drafts are saved under, one per surface. */
private const val OFFER_KEY = "offer-draft"
private const val OFFER_OPEN_KEY = "offer-draft-open"
private const val DELIVERY_KEY = "delivery-draft"
private const val INTAKE_KEY = "intake-draft"
private const val INTAKE_OPEN_KEY = "intake-draft-open"
private const val DRAFT_KEY = "fact-draft"

private const val THUMB_PX = 480

/** A photo's preview at [THUMB_PX] wide, decoded; null when it cannot be had or read. */
internal suspend fun thumbnail(api: BralaDexApi, id: String): ImageBitmap? =
    runCatching { withContext(Dispatchers.IO) { api.filePreview(id, THUMB_PX).bytes() } }.getOrNull()?.let(::imageOf)

/** Encoded image bytes (JPEG, PNG) as a bitmap for Compose; null when they do not decode. */
internal fun imageOf(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

internal val ATTACHMENT_KEYS = setOf("documents", "photos")

// ── tiny caption formatters ─────────────────────────────────────────────

private val clock = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
private val day = DateTimeFormatter.ofPattern("d MMMM", Locale.UK)
private val shortDay = DateTimeFormatter.ofPattern("d MMM", Locale.UK)
private val moment = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.UK)

/** Reads saved drafts, tolerating keys this version does not know. */
internal val drafts = Json { ignoreUnknownKeys = true }

/** "a, b, c and 2 more" — at most three names, the rest counted. */
internal fun phrase(labels: List<String>): String {
    val named = labels.take(3).toMutableList()
    // Five labels keep three names and count 2 as "2 more"; a single label comes back alone with
    // no "and".
    val rest = labels.size - named.size
    // Under four names, the last named one moves into the tail so the join reads "a, b and c"; an
    // empty list leaves nothing to remove and throws.
    val tail = if (rest > 0) "$rest more" else named.removeAt(named.lastIndex)
    return if (named.isEmpty()) tail else named.joinToString(", ") + " and $tail"
}

/** A typed "yyyy-MM-dd" as the instant of its UTC midnight; null when it will not parse. */
fun dayOrNull(day: String): String? =
    runCatching { LocalDate.parse(day.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toString() }.getOrNull()

/**
 * Any section other than clients or nominees counts as dealers.
 */
fun kindOfSection(section: Section): ContactKind = when (section) {
    Section.CLIENTS -> ContactKind.CLIENTS
    Section.NOMINEES -> ContactKind.NOMINEES
    else -> ContactKind.DEALERS
}

/**
 * Joins entity and id so rows of different entities that share an id stay distinct.
 */
fun rowKey(row: StuckDto): String = "${row.entity}:${row.entityId}"

/** "22:15" for a 10:15pm fix; empty when the stamp will not parse. */
fun clockOf(iso: String): String =
    runCatching { clock.format(Instant.parse(iso).atZone(ZoneId.systemDefault())) }.getOrDefault("")

/**
 * Shown in the device's zone, so a stamp near midnight UTC can land on a different day.
 */
fun dayOf(iso: String): String =
    runCatching { day.format(Instant.parse(iso).atZone(ZoneId.systemDefault())) }.getOrDefault("")

fun shortDayOf(iso: String): String =
    runCatching { shortDay.format(Instant.parse(iso).atZone(ZoneId.systemDefault())) }.getOrDefault("")

fun atMoment(iso: String): String =
    runCatching { moment.format(Instant.parse(iso).atZone(ZoneId.systemDefault())) }.getOrDefault("")

/** "CAD 28,000 · dealer name" — empty pieces drop out. */
fun purchaseLineOf(offer: EditorOfferDto): String {
    // The "—" placeholder for a missing price is dropped so the line never starts with a dash.
    val paid = money(offer.purchasePrice, offer.purchaseCurrency).takeIf { it != "—" }
    return listOfNotNull(paid, offer.dealerName).joinToString(" · ")
}

fun money(amount: Double?, currency: String?): String =
    if (amount == null) "—" else "${currency.orEmpty()} ${"%,d".format(Locale.US, amount.toLong())}".trim()

/** Drop a trailing ".0" on a whole-number measurement, keep fractions. */
internal fun trimZeros(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toLong()}" else "$value"

/** The offer form's raw fields as a request body; blank fields go out as `null`. */
internal fun offerFieldsOf(fields: Map<String, String>): JsonObject {
    fun text(key: String): String? =
        fields[key]?.trim()?.takeIf { it.isNotEmpty() }

    /** 175 out of "175 hp"; null when there are no digits at all. */
    fun number(key: String): Int? =
        text(key)?.filter { it.isDigit() }?.toIntOrNull()

    val numbers = mapOf(
        "year" to number("year"),
        "mileage" to number("mileage"),
        "engineHours" to number("engineHours"),
    )
    // Thousands commas are removed before parsing, so "28,000" is sent as 28000.0.
    val money = mapOf("purchasePrice" to text("purchasePrice")?.replace(",", "")?.toDoubleOrNull())
    val texts = listOf(
        "make", "model", "trim", "vehicleClass", "exteriorColor", "interiorColor", "vin", "hullLength",
        "engine", "options", "dealerId", "dealerName", "dealerCountry", "dealerContact", "dealerNotes",
        "deliveryEstimate",
    )
    return buildJsonObject {
        for ((key, value) in numbers) {
            // Each known key is always present, with an explicit null when blank, so every field
            // of the offer is sent rather than left out.
            if (value == null) put(key, JsonNull) else put(key, value)
        }
        for ((key, value) in money) {
            if (value == null) put(key, JsonNull) else put(key, value)
        }
        for (key in texts) {
            val value = text(key)
            if (value == null) put(key, JsonNull) else put(key, value)
        }
        // The currency code is sent in upper case, so "cad" goes out as "CAD".
        val currency = text("purchaseCurrency")?.uppercase(Locale.UK)
        if (currency == null) put("purchaseCurrency", JsonNull) else put("purchaseCurrency", currency)
    }
}

/** The count a blocker's message starts with; 1 when it starts with none. */
internal fun photosRequiredFrom(blocker: BlockerDto): Int =
    blocker.message.takeWhile { it.isDigit() }.toIntOrNull() ?: 1

internal fun fixesFact(task: TaskDto): Boolean =
    task.entity == "deal" && !task.title.startsWith("Collect the delivery")

internal fun deskWorkNotice(task: TaskDto): String = when {
    task.title.startsWith("Finish the offer") -> "Could not tell what this offer still needs"
    task.title.startsWith("Set the price") -> "This offer is not waiting for a price any more"
    else -> "This one is desk work — not on the phone yet"
}

/** Saves each half-finished draft under its key, or drops the key when there is none. */
internal fun saveDrafts(prefs: SharedPreferences, state: UiState) {
    fun <T> SharedPreferences.Editor.keep(key: String, serializer: KSerializer<T>, value: T?) =
        if (value == null) remove(key) else putString(key, drafts.encodeToString(serializer, value))
    prefs.edit()
        .keep(OFFER_KEY, OfferDraft.serializer(), state.offer)
        .putBoolean(OFFER_OPEN_KEY, state.offerOpen)
        .keep(DELIVERY_KEY, DeliveryDraft.serializer(), state.delivery)
        .keep(INTAKE_KEY, IntakeDraft.serializer(), state.intake)
        .putBoolean(INTAKE_OPEN_KEY, state.intakeOpen)
        .keep(DRAFT_KEY, FactDraft.serializer(), state.draft)
        .apply()
}

/** The drafts saved by [saveDrafts], put back into [state]; an unreadable one is dropped. */
internal fun restoreDrafts(prefs: SharedPreferences, state: UiState): UiState {
    fun <T> read(key: String, serializer: KSerializer<T>): T? =
        prefs.getString(key, null)?.let { runCatching { drafts.decodeFromString(serializer, it) }.getOrNull() }
    return state.copy(
        offer = read(OFFER_KEY, OfferDraft.serializer()),
        offerOpen = prefs.getBoolean(OFFER_OPEN_KEY, false),
        delivery = read(DELIVERY_KEY, DeliveryDraft.serializer()),
        intake = read(INTAKE_KEY, IntakeDraft.serializer()),
        intakeOpen = prefs.getBoolean(INTAKE_OPEN_KEY, false),
        draft = read(DRAFT_KEY, FactDraft.serializer()),
    )
}
