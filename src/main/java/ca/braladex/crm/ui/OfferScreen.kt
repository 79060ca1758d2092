/*
 * Renders the screen where an offer draft is finished: a top bar with a fill meter, a scrolling
 * form grouped into vehicle, purchase, papers and notes, and a bottom bar with save and submit.
 * Every value shown is read from the OfferDraft, and every edit goes out through callbacks, mostly
 * onField with a field key and the new text, so the caller owns the draft and must pass a new one
 * to redraw. The vehicle kind is worked out once in OfferScreen and handed to every cell, so the
 * kind picker, the vehicle lines and the suggestions all agree. The purchase and notes lines are
 * fixed lists, while the vehicle lines are built from the catalogue's shape for the kind. While a
 * save or submit runs, the buttons and attach actions that read the busy state are off.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import ca.braladex.crm.OfferDraft
import ca.braladex.crm.data.CatalogueDto
import ca.braladex.crm.data.CatalogueItemDto
import ca.braladex.crm.data.VehicleKindDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The whole screen, which keeps no state of its own beyond the snackbar host and the list scroll
 * position.
 */
@Composable
fun OfferScreen(
    draft: OfferDraft,
    online: Boolean,
    onField: (String, String) -> Unit,
    onSave: () -> Unit,
    onSubmit: () -> Unit,
    onDrop: () -> Unit,
    onAttach: (String) -> Unit = {},
    onBack: () -> Unit,
    onCreateDealer: (String) -> Unit = {},
    onNoticeShown: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbars = remember { SnackbarHostState() }
    // Routes the system back gesture to the same onBack the top bar uses.
    BackHandler(onBack = onBack)
    // Show each new notice of the draft as a snackbar, then let it go.
    LaunchedEffect(draft.notice) {
        // The effect restarts only when the notice text changes, so the same text set twice
        // without being cleared in between is shown once. showSnackbar suspends until the snackbar
        // is dismissed, so onNoticeShown runs only after that, and not at all if a new notice
        // cancels the effect first.
        val msg = draft.notice ?: return@LaunchedEffect
        snackbars.showSnackbar(msg)
        onNoticeShown()
    }

    // The kind set in the draft wins over the one guessed from the make.
    val catalogue = LocalCatalogue.current
    // A blank stored kind counts as unset. For example, vehicleClass "" falls back to the
    // catalogue's kind for the typed make, and to "car" when the make is unknown.
    val kind = draft.fields["vehicleClass"]?.takeIf { it.isNotBlank() }
        ?: kindOf(catalogue, draft.fields["make"].orEmpty())
    // If the kind is missing from the catalogue, or there is no catalogue, the car shape is used
    // for the form lines, while kind itself keeps the stored string.
    val shape = catalogue?.kinds?.firstOrNull { it.key == kind } ?: CAR_SHAPE

    // Recomputed inside SubmitBar from the same two flags.
    val busy = draft.saving || draft.submitting

    Scaffold(
        modifier = modifier,
        topBar = {
            Column(Modifier.background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
                AdTopBar(
                    title = "Finish the offer",
                    onBack = onBack,
                    subtitle = listOf(draft.reference, draft.vehicle).filter { it.isNotBlank() }.joinToString(" · "),
                    raised = true,
                )
                ProgressLine(draft)
                ListEdge()
            }
        },
        bottomBar = { SubmitBar(draft, onSave, onSubmit) },
        snackbarHost = { SnackbarHost(snackbars) { Snackbar(it) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(modifier = Modifier.padding(pad).consumeWindowInsets(pad)) {
            if (!online) OfflineBanner(null)
            // A draft that was sent back opens at the top, where the reason is shown.
            val listState = rememberLazyListState()
            // Attempt 1 is the first try, so any higher number means an earlier attempt was
            // returned.
            val sentBack = draft.attempt > 1
            // Keyed on sentBack, the scroll runs when the screen opens in that state or when it
            // turns true, not on every recomposition.
            LaunchedEffect(sentBack) {
                if (sentBack) {
                    listState.animateScrollToItem(0)
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().imePadding(),
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                if (sentBack) {
                    // Stable string keys let the list keep each item's state when items before it
                    // come and go, as this banner does.
                    item(key = "sent-back") { SentBack(draft) }
                }

                item(key = "group-vehicle") { EyebrowHeader("The vehicle") }
                // The resolved kind is passed down so cells never have to re-derive it from the
                // make.
                lines(vehicleLinesFor(shape), draft, kind, onField, onCreateDealer)

                item(key = "group-purchase") { EyebrowHeader("The purchase") }
                lines(PURCHASE_LINES, draft, kind, onField, onCreateDealer)

                item(key = "group-papers") { EyebrowHeader("The papers") }
                item(key = "papers") { Papers(draft, onAttach) }

                item(key = "group-notes") { EyebrowHeader("Notes") }
                lines(OPTIONAL_LINES, draft, kind, onField, onCreateDealer)

                // Placed last, below the notes, so dropping takes a deliberate scroll.
                item(key = "drop") {
                    DropAction(onDrop, busy)
                }
            }
        }
    }
}

/** The bottom bar: what keeps the offer from being submitted, then save and submit. */
@Composable
private fun SubmitBar(
    draft: OfferDraft,
    onSave: () -> Unit,
    onSubmit: () -> Unit,
) {
    val busy = draft.saving || draft.submitting
    ActionBar {
        // An error takes precedence over the blocker text. A complete draft with no error shows no
        // message, only the buttons.
        when {
            draft.error != null -> Text(draft.error, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodySmall)
            !draft.complete -> Text(
                draft.blocker ?: "Fill everything in to submit",
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val save: @Composable (Modifier) -> Unit = { m ->
            AdButton(if (draft.saving) "Saving…" else "Save", onSave, m, level = ButtonLevel.QUIET, enabled = !busy)
        }
        val submit: @Composable (Modifier) -> Unit = { m ->
            AdButton(if (draft.submitting) "Submitting…" else "Submit", onSubmit, m, enabled = !busy)
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Equal weights give save and submit half the width each.
            Row {
                save(Modifier.weight(1f))
                submit(Modifier.weight(1f))
            }
        }
    }
}

/**
 * The notice for a returned draft. A null or blank rejection reason leaves only the attempt
 * heading.
 */
@Composable
private fun SentBack(draft: OfferDraft) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AdTheme.colors.warningContainer)
            .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "Attempt ${draft.attempt} — the previous one was sent back",
            color = AdTheme.colors.warning,
            style = MaterialTheme.typography.labelMedium,
        )
        draft.rejectionReason?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The missing flags come from the "documents" and "photos" keys in missingKeys, while onAttach is
 * told "document" or "photo", so the caller maps the two sets of words itself.
 */
@Composable
private fun Papers(draft: OfferDraft, onAttach: (String) -> Unit) {
    val needsDocument = "documents" in draft.missingKeys
    val needsPhoto = "photos" in draft.missingKeys
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AdDimens.gutter)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PaperSlot(
            "A document from the dealer",
            "The invoice or the window sticker — photograph it as it is",
            missing = needsDocument,
            enabled = !draft.saving && !draft.submitting,
            onAttach = { onAttach("document") },
        )
        PaperSlot(
            "A photo of the vehicle",
            "What the manager will look at when deciding",
            missing = needsPhoto,
            enabled = !draft.saving && !draft.submitting,
            onAttach = { onAttach("photo") },
        )
    }
}

/**
 * One attachment slot. It reads only the missing flag, so any slot not listed as missing shows
 * "Attached" with a button to retake, and a missing one shows the full-width shot area.
 */
@Composable
private fun PaperSlot(
    label: String,
    note: String,
    missing: Boolean,
    enabled: Boolean,
    onAttach: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldCaption(label, missing)
        Text(note, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        if (!missing) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AdIcon(AdIcon.CHECK, size = 18.dp, tint = AdTheme.colors.success)
                Text(
                    "Attached",
                    modifier = Modifier.weight(1f),
                    color = AdTheme.colors.success,
                    style = MaterialTheme.typography.labelMedium,
                )
                AdButton(
                    "Take another",
                    onAttach,
                    level = ButtonLevel.QUIET,
                    enabled = enabled,
                    icon = AdIcon.CAMERA,
                )
            }
        } else {
            ShotSlot(
                "Take a photo",
                onAttach,
                Modifier.fillMaxWidth(),
                enabled,
                MaterialTheme.colorScheme.surfaceContainerLowest,
                true,
            )
        }
    }
}

@Composable
private fun ProgressLine(draft: OfferDraft) {
    val ink = MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier.fillMaxWidth().height(28.dp).padding(horizontal = AdDimens.gutter),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.width(72.dp).height(4.dp).background(MaterialTheme.colorScheme.surfaceContainerHighest)) {
            // The zero check avoids dividing by zero, and the coerce below caps a filled count
            // above the total. For example, 3 of 12 gives 0.25, so 18dp of the 72dp track is
            // inked.
            val fraction = if (draft.total == 0) 0f else draft.filled.toFloat() / draft.total
            Box(
                Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(ink)
            )
        }
        // With no total, the text says whether the check is still loading. Otherwise it shows the
        // count and then either "ready to submit" or the missing summary, with no suffix when the
        // summary is blank.
        val line = buildAnnotatedString {
            if (draft.total == 0) {
                append(if (draft.loading) "Checking what is needed…" else "Nothing counted yet")
            } else {
                withStyle(SpanStyle(color = ink, fontWeight = FontWeight.Medium)) {
                    append("${draft.filled} of ${draft.total} filled")
                }
                if (draft.complete) append(" · ready to submit")
                else if (draft.missingSummary.isNotBlank()) append(" · Still empty: ${draft.missingSummary}")
            }
        }
        Text(
            line,
            color = AdTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The fallback for both a failed kind lookup and the kind key for an unknown make. Its colour,
 * serial and odometer labels come from the DTO's defaults.
 */
private val CAR_SHAPE = VehicleKindDto("car", "Car")

/** The kind the catalogue gives the make, the car kind when the make or the catalogue is unknown. */
private fun kindOf(catalogue: CatalogueDto?, make: String): String =
    catalogue?.let { makeIn(it, make) }?.kind ?: CAR_SHAPE.key

/** The way out at the end of the form: drops the offer; off while a save or submit runs. */
@Composable
private fun DropAction(onDrop: () -> Unit, busy: Boolean) =
    Box(Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(top = 16.dp)) {
        // Disabled while busy, so a drop cannot overlap a save or submit.
        AdButton("Drop this offer", onDrop, level = ButtonLevel.DANGER_QUIET, enabled = !busy)
    }

/**
 * A line with one field that spans the whole row and has no second field.
 */
private fun wide(spec: FieldSpec) = FormLine(spec, wide = true)

/** The purchase part of the form: price, currency, dealer and delivery. */
private val PURCHASE_LINES = listOf(
    FormLine(
        FieldSpec("purchasePrice", "Purchase price", numeric = true),
        FieldSpec("purchaseCurrency", "Purchase currency"),
    ),
    wide(FieldSpec("dealerName", "Dealer", suggested = true)),
    FormLine(FieldSpec("dealerCountry", "Dealer country"), FieldSpec("dealerContact", "Who you dealt with")),
    wide(FieldSpec("deliveryEstimate", "Delivery estimate", hint = "As the dealer says it: “6 weeks”")),
)

/**
 * Free-text notes, each multiline and on a row of its own.
 */
private val OPTIONAL_LINES = listOf(
    wide(FieldSpec("options", "Options", multiline = true)),
    wide(FieldSpec("dealerNotes", "Notes about the dealer", multiline = true)),
)

/** The vehicle lines for the given kind, plus the kind's extra fields. */
private fun vehicleLinesFor(shape: VehicleKindDto): List<FormLine> {
    val lines = mutableListOf<FormLine>()
    val trim = FieldSpec("trim", "Trim", suggested = true)
    val exterior = FieldSpec("exteriorColor", shape.colourLabel)
    lines += FormLine(FieldSpec("vehicleClass", "Kind"), FieldSpec("year", "Year", numeric = true, suggested = true))
    lines += FormLine(FieldSpec("make", "Make", suggested = true), FieldSpec("model", "Model", suggested = true))
    // Kinds with an interior give trim its own row and pair the two colours. Other kinds pair trim
    // with the exterior colour, so there is no interior field at all.
    if (shape.interior) {
        lines += wide(trim)
        lines += FormLine(exterior, FieldSpec("interiorColor", "Interior colour"))
    } else {
        lines += FormLine(trim, exterior)
    }
    // Only the exact value "engineHours" switches to an hours field. Any other odometer value,
    // including null, gets mileage in kilometres.
    lines += FormLine(
        if (shape.odometer == "engineHours") FieldSpec("engineHours", "Engine hours", numeric = true, hint = "As the meter shows it")
        else FieldSpec("mileage", "Mileage", numeric = true, hint = "In kilometres"),
    )
    // The serial number is labelled the way this kind names it.
    lines += wide(FieldSpec("vin", shape.serialLabel, hint = "From the sticker, the hull or the frame"))
    // Extras are appended in catalogue order, each on its own row. Only the keys "hullLength" and
    // "engine" get a hint.
    for (extra in shape.extras) {
        lines += wide(
            FieldSpec(
                extra.key,
                extra.label,
                hint = when (extra.key) {
                    "hullLength" -> "In feet, as the papers say it"
                    "engine" -> "Make, power and series — as on the cowling"
                    else -> null
                },
            ),
        )
    }
    return lines
}

/** Adds one list item per form line: a wide row, a pair, or a single cell. */
private fun LazyListScope.lines(
    lines: List<FormLine>,
    draft: OfferDraft,
    kind: String,
    onField: (String, String) -> Unit,
    onCreateDealer: (String) -> Unit,
) {
    // Each item is keyed by its first field's key, so first keys must be unique across every list
    // added to the same LazyColumn, which rejects duplicate keys.
    for (line in lines) item(key = "line-${line.first.key}") {
        val cell: @Composable (FieldSpec) -> Unit = { OfferCell(it, draft, kind, onField, onCreateDealer) }
        val second = line.second
        // A wide line ignores any second field. A non-wide line without a second field still goes
        // through FormPair with only the first cell.
        if (line.wide) FormRow { cell(line.first) }
        else if (second != null) FormPair(
            first = { cell(line.first) },
            second = { cell(second) },
        )
        else FormPair(first = { cell(line.first) })
    }
}

/** One cell of the form, chosen by the field's key. */
@Composable
private fun OfferCell(
    spec: FieldSpec,
    draft: OfferDraft,
    kind: String,
    onField: (String, String) -> Unit,
    onCreateDealer: (String) -> Unit,
) {
    val catalogue = LocalCatalogue.current
    val value = draft.fields[spec.key].orEmpty()
    val missing = spec.key in draft.missingKeys
    val currencies = catalogue?.terms?.currencies
    // Branches are tried in order, and any key not caught by them becomes a free-text picker.
    // Suggestions get the draft fields with vehicleClass overridden by the resolved kind. For
    // "make", popularCount counts the popular names that exist among the catalogue makes. For
    // example, popular A, B and Z with only A and B in makes gives 2, and a missing catalogue or
    // popular list gives 0.
    when {
        // With no catalogue the choice list is empty. Picking the kind already in effect, even one
        // inferred from the make, writes nothing, so an inferred kind is stored only when the user
        // picks a different one.
        spec.key == "vehicleClass" -> ChoiceField(
            spec.label,
            (catalogue?.kinds ?: emptyList()).map { CatalogueItemDto(it.key, it.label) },
            chosen = kind,
            onPick = { picked -> if (picked != kind) onField("vehicleClass", picked) },
            padded = false,
        )
        // A currency list appears only when the catalogue has currencies. Otherwise the field
        // falls through to free text.
        spec.key == "purchaseCurrency" && !currencies.isNullOrEmpty() ->
            ChoiceField(
                spec.label,
                currencies.map { CatalogueItemDto(it, it) },
                value,
                onPick = { onField("purchaseCurrency", it) },
                needed = missing,
                padded = false,
            )
        // Picking a dealer writes the name, then the id, and the country only when that field is
        // still blank. Typing writes the name and clears dealerId, which unlinks the dealer.
        spec.key == "dealerName" -> DealerField(
            value = value,
            missing = missing,
            dealers = LocalDealers.current,
            linked = (draft.fields["dealerId"] ?: "").isNotBlank(),
            onPick = { dealer ->
                onField("dealerName", dealer.name)
                onField("dealerId", dealer.id)
                if (draft.fields["dealerCountry"].isNullOrBlank()) dealer.country?.let { onField("dealerCountry", it) }
            },
            onType = {
                onField("dealerName", it)
                onField("dealerId", "")
            },
            onCreate = onCreateDealer,
            padded = false,
        )
        else -> PickerField(
            label = spec.label,
            value = value,
            suggestions = if (spec.suggested) suggestionsFor(spec.key, draft.fields + ("vehicleClass" to kind), catalogue) else emptyList(),
            onValueChange = { onField(spec.key, it) },
            missing = missing,
            hint = spec.hint,
            numeric = spec.numeric,
            multiline = spec.multiline,
            popularCount = if (spec.key == "make") catalogue?.let { cat ->
                cat.popular?.count { name -> cat.makes.any { it.name == name } }
            } ?: 0 else 0,
            ranked = spec.key == "make",
            adornment = if (spec.key == "make" && value.isNotBlank()) {
                { BrandMark(value, size = 24.dp) }
            } else null,
        )
    }
}
