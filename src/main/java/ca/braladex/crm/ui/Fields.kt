package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.CatalogueDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme
import java.time.Year

/** The vehicle catalogue the app loaded, or null until it arrives; pickers and brand marks read it. */
val LocalCatalogue = compositionLocalOf<CatalogueDto?> { null }

/** A field's caption; [required] adds the "Needed" mark while the field still lacks its value. */
@Composable
fun FieldCaption(text: String, required: Boolean = false, modifier: Modifier = Modifier) = Row(
    modifier,
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text(text, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.labelMedium)
    if (required) NeededMark()
}

/** The line under a field: the [error] when there is one, else the [note]; nothing when both are null. */
@Composable
fun FieldNote(note: String?, error: String?, modifier: Modifier = Modifier) {
    // An error string, even an empty one, takes the place of the note; a blank note shows nothing.
    if (error != null) {
        Text(error, modifier, color = AdTheme.colors.danger, style = MaterialTheme.typography.bodySmall)
    } else if (!note.isNullOrBlank()) {
        Text(note, modifier, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** A caption over a group of fields in a long form, as a list item of its own. */
@Composable
fun FormGroupLabel(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(top = 20.dp, bottom = 8.dp),
    color = AdTheme.colors.textSecondary,
    style = MaterialTheme.typography.labelLarge,
)

/**
 * The app's text field: caption, a square box that takes a 2dp primary edge while focused,
 * placeholder in the variant colour, and a note under it. [isError] marks the caption as needed.
 */
@Composable
fun AdTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    isError: Boolean = false,
    placeholder: String? = null,
    hint: String? = null,
    leading: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    readOnly: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    interactionSource: MutableInteractionSource? = null,
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
    val scheme = MaterialTheme.colorScheme
    // A caller's source lets it watch focus as well; otherwise one remembered here lasts across
    // recompositions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // isError only adds the Needed mark to the caption; the box keeps its usual colours.
    if (label != null) FieldCaption(label, isError)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface),
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        // A single-line field must keep one line; a multi-line one starts at minLines and grows.
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        minLines = if (singleLine) 1 else minLines,
        interactionSource = source,
        cursorBrush = SolidColor(scheme.primary),
        decorationBox = { inner ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = AdDimens.fieldHeight)
                    .background(scheme.surfaceContainerLowest)
                    .then(if (focused) Modifier.border(2.dp, scheme.primary) else Modifier.border(AdDimens.hairline, scheme.outline))
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                leading?.invoke()
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn before inner(), so the cursor draws over it; it
                    // disappears with the first character.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, maxLines = if (singleLine) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    }
                    inner()
                }
            }
        },
    )
    // No error is passed, so only the hint ever shows under this field.
    FieldNote(hint, null)
}

/**
 * One row of a suggestion list: an optional [eyebrow] over the [title], a [sub] line under it and
 * a short [trailing] text at the end. [titleBold] marks the row that matches what was typed.
 */
@Composable
fun Suggestion(
    title: String,
    titleBold: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sub: String? = null,
    trailing: String? = null,
    eyebrow: String? = null,
) = Row(
    modifier
        .fillMaxWidth()
        .clickable(role = Role.Button, onClick = onClick)
        .defaultMinSize(minHeight = AdDimens.touchTarget)
        .padding(horizontal = AdDimens.gutter, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
) {
    Column(Modifier.weight(1f)) {
        if (eyebrow != null) Text(eyebrow, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.labelSmall)
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (titleBold) FontWeight.SemiBold else FontWeight.Normal),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (!sub.isNullOrBlank()) Text(sub, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (!trailing.isNullOrBlank()) Text(trailing, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
}

/**
 * A text field that offers [suggestions] while focused: all of them with nothing typed (a hairline
 * after the first [popularCount], the popular head), else those containing the text, prefix
 * matches first when [ranked]. A pick applies at once and leaves the field. Without [applyOnBlur]
 * only typed or picked values apply; with it the typed text is held here and, when focus leaves,
 * the top suggestion for it applies (the text itself when nothing matches), so a first entry lands
 * on the catalogue's spelling. [unknown] adds a "Not known" row that clears an optional value;
 * [numeric] keeps digits only.
 */
@Composable
fun PickerField(
    label: String,
    value: String,
    suggestions: List<String>,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    hint: String? = null,
    missing: Boolean = false,
    numeric: Boolean = false,
    multiline: Boolean = false,
    applyOnBlur: Boolean = false,
    readOnly: Boolean = false,
    popularCount: Int = 0,
    ranked: Boolean = false,
    unknown: Boolean = false,
    adornment: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    // One source is shared with AdTextField, so opening the list and the blur step below both
    // follow the field's own focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focus = LocalFocusManager.current
    // Re-keyed on value, so a value changed from outside replaces whatever was held.
    var held by remember(value) { mutableStateOf(value) }
    // With applyOnBlur the box shows the held text and the caller's value changes only on blur or
    // pick; without it, every keystroke reaches the caller.
    val shown = if (applyOnBlur) held else value
    val needle = shown.trim()
    // Prefix matches sort first because true orders above false, and the stable sort keeps
    // catalogue order within each group. E.g. needle "to" over ["Lotus", "Toyota"] gives
    // ["Toyota", "Lotus"].
    val offered = remember(suggestions, needle, ranked) {
        if (needle.isEmpty()) suggestions
        else suggestions.filter { it.contains(needle, ignoreCase = true) }
            .let { hits -> if (ranked) hits.sortedByDescending { it.startsWith(needle, ignoreCase = true) } else hits }
    }
    // This runs on every focus change; on gaining focus the condition is false, so only leaving
    // the field applies anything.
    LaunchedEffect(focused) {
        // Leaving an empty field applies nothing, so tabbing through does not fill it.
        if (!focused && applyOnBlur && held.isNotBlank()) {
            // An exact match wins over the top one, so a picked or fully typed value stays.
            val choice = offered.firstOrNull { it.equals(needle, ignoreCase = true) } ?: offered.firstOrNull() ?: held
            // An unchanged choice is not sent again.
            if (choice != value) onValueChange(choice)
        }
    }
    // A value that already equals the only match needs no list.
    val settled = offered.size == 1 && offered[0].equals(needle, ignoreCase = true)
    // && binds before ||, so with [unknown] the list opens on focus even when nothing matches, to
    // offer "Not known".
    val open = focused && (offered.isNotEmpty() && !settled || unknown)
    // held is set before focus is cleared, so the blur that follows finds the picked text and its
    // exact match picks it again.
    val pick: (String) -> Unit = { picked ->
        held = picked
        onValueChange(picked)
        focus.clearFocus()
    }
    Column(
        modifier.fillMaxWidth().then(revealUnderField(open, offered.size)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AdTextField(
            value = shown,
            onValueChange = { typed ->
                val text = if (numeric) typed.filter(Char::isDigit) else typed
                if (applyOnBlur) held = text else onValueChange(text)
            },
            label = label,
            isError = missing,
            placeholder = placeholder,
            hint = hint,
            leading = adornment,
            singleLine = !multiline,
            minLines = if (multiline) 3 else 1,
            readOnly = readOnly,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                imeAction = if (multiline) ImeAction.Default else ImeAction.Next,
            ),
            interactionSource = interaction,
        )
        if (open) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 264.dp)
                    .border(AdDimens.hairline, MaterialTheme.colorScheme.outline)
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                    .verticalScroll(rememberScrollState()),
            ) {
                offered.forEachIndexed { i, s ->
                    if (needle.isEmpty() && popularCount in 1 until offered.size && i == popularCount) {
                        HorizontalDivider(thickness = AdDimens.hairline, color = MaterialTheme.colorScheme.outlineVariant)
                    }
                    Suggestion(s, s.equals(needle, ignoreCase = true), { pick(s) })
                }
                // Picking "" clears the value, and a blank held text makes the blur step apply
                // nothing over it.
                if (unknown) Suggestion("Not known", false, { pick("") }, sub = "Leave it empty")
            }
        }
        footer?.invoke()
    }
}

/**
 * What the catalogue offers for [field] given the other [fields] of the same vehicle: makes
 * (the popular ones first, then the rest of the chosen kind by name), the models and trims of the
 * make, or the years of the model, newest first. Empty when the catalogue or the make is unknown.
 */
fun suggestionsFor(field: String, fields: Map<String, String>, book: CatalogueDto?): List<String> {
    if (book == null) return emptyList()
    // The make matches ignoring case and outer spaces; with no match, model, trim and year all
    // come back empty.
    val make = fields["make"].orEmpty().trim().let { name -> book.makes.firstOrNull { it.name.equals(name, ignoreCase = true) } }
    return when (field) {
        "make" -> {
            // Popular names are kept in their own order, but only when a make carries that exact
            // name; the case must match here.
            val popular = book.popular.orEmpty().filter { name -> book.makes.any { it.name == name } }
            val kind = fields["vehicleClass"].orEmpty()
            // The popular head is not filtered by kind; only the rest is, and a blank kind keeps
            // every make. The rest sorts by plain string order, which is case-sensitive.
            popular + book.makes
                .filter { it.name !in popular && (kind.isBlank() || it.kind == kind) }
                .map { it.name }
                .sorted()
        }
        "model" -> make?.models.orEmpty().map { it.name }
        "trim" -> make?.trims.orEmpty()
        "year" -> {
            // The model is found ignoring case, as the make is; without a match there are no
            // years.
            val model = fields["model"].orEmpty().trim()
                .let { name -> make?.models?.firstOrNull { it.name.equals(name, ignoreCase = true) } }
            yearsOf(model?.years.orEmpty())
        }
        else -> emptyList()
    }
}

/**
 * Reads a model's year span, newest first: "2018-2023" gives 2023 down to 2018, an open span such
 * as "2021-" runs to next year, a lone "2020" is just that year.
 */
private fun yearsOf(span: String): List<String> {
    // Only four-digit runs count, and any after the second are ignored.
    val found = Regex("\\d{4}").findAll(span).map { it.value.toInt() }.toList()
    val from = found.firstOrNull() ?: return emptyList()
    val to = when {
        found.size > 1 -> found[1]
        // An open span ends at next year by the device clock, so "2021-" gives next year down to
        // 2021.
        span.trim().let { it.endsWith("-") || it.endsWith("–") || it.endsWith("+") } -> Year.now().value + 1
        else -> from
    }
    // A reversed span such as "2023-2018" also gives 2023 down to 2018.
    return (maxOf(from, to) downTo minOf(from, to)).map { it.toString() }
}
