/*
 * Reusable Compose pieces for building forms: section headers, padded rows and pairs, a bottom
 * action bar, a tappable date field with its picker dialog, and a camera capture slot. The layout
 * pieces share AdDimens.gutter side padding and 12dp bottom spacing, so they stack into aligned
 * columns. DateBox only displays text and reports taps; the caller keeps the chosen date, shows
 * AdDatePickerDialog on click, and passes the result back as text. The dialog converts between
 * LocalDate and picker millis at UTC midnight in both directions, so a picked day comes back as
 * the same day whatever the device time zone.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The title takes all leftover width through weight, pushing the note and action to the end; when
 * an action is given, the end padding shrinks to 6dp so the action sits nearer the edge.
 */
@Composable
fun FormSection(title: String, note: String = "", action: (@Composable () -> Unit)? = null) = Row(
    Modifier
        .fillMaxWidth()
        .padding(start = AdDimens.gutter, end = if (action != null) 6.dp else AdDimens.gutter)
        .padding(top = 16.dp, bottom = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
) {
    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
    // A note of only whitespace counts as blank and is not drawn.
    if (note.isNotBlank()) Text(
        note,
        color = AdTheme.colors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    action?.invoke()
}

/**
 * Wraps a single full-width child with the same gutter and bottom spacing as FormPair, so single
 * and paired fields line up.
 */
@Composable
fun FormRow(content: @Composable () -> Unit) =
    Box(Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(bottom = 12.dp)) { content() }

// Two Fields side by side, each weight(1f).
@Composable
fun FormPair(first: @Composable () -> Unit, second: (@Composable () -> Unit)? = null) = Row(
    Modifier
        .fillMaxWidth()
        .padding(horizontal = AdDimens.gutter)
        .padding(bottom = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    Box(Modifier.weight(1f)) { first() }
    // The second Box is always laid out with weight(1f), even when second is null, so a lone first
    // field stays at half width instead of stretching.
    Box(Modifier.weight(1f)) { second?.invoke() }
}

// Bottom action bar, padded above the navigation bar inset.
@Composable
fun ActionBar(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest)) {
        // ListEdge sits in the outer column, outside the gutter and inset padding, so it gets the
        // full width.
        ListEdge()
        // Inset padding comes before the gutter, so content is lifted above the navigation bar
        // while the outer background still fills behind it.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = AdDimens.gutter)
                .padding(top = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            content = content,
        )
    }

// DateBox — read-only box that opens a picker; calendar icon end-aligned.
@Composable
fun DateBox(
    label: String,
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Pick a day",
) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    FieldCaption(label)
    // The whole row is one Button-role click target with no text input, so editing happens only
    // through whatever onClick opens.
    Row(
        Modifier
            .fillMaxWidth()
            .height(AdDimens.fieldHeight)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .border(AdDimens.hairline, MaterialTheme.colorScheme.outline)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only null shows the placeholder in the muted color; an empty string is not null, so it
        // shows a blank line in onSurface.
        Text(
            text ?: placeholder,
            Modifier.weight(1f),
            color = if (text != null) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        AdIcon(AdIcon.CALENDAR, tint = AdTheme.colors.textSecondary)
    }
}

// AdDatePickerDialog — Material3 DatePicker dialog with square shapes and
// inverse-colored selection. Dates are converted at UTC midnight.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdDatePickerDialog(
    initial: LocalDate?,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker stores its selection as epoch millis at UTC midnight; a null initial means
    // nothing is preselected.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial
            ?.atStartOfDay(ZoneOffset.UTC)
            ?.toInstant()?.toEpochMilli(),
    )
    // textSecondary for the title and weekday headers; selection uses the inverse colors.
    val scheme = MaterialTheme.colorScheme
    // The same colors object is passed to both the dialog and the DatePicker, so container and
    // selection colors match.
    val colors = DatePickerDefaults.colors(
        containerColor = scheme.surfaceContainerLowest,
        titleContentColor = AdTheme.colors.textSecondary,
        headlineContentColor = scheme.onSurface,
        weekdayContentColor = AdTheme.colors.textSecondary,
        subheadContentColor = scheme.onSurface,
        navigationContentColor = scheme.onSurface,
        yearContentColor = scheme.onSurface,
        currentYearContentColor = scheme.onSurface,
        selectedYearContentColor = scheme.inverseOnSurface,
        selectedYearContainerColor = scheme.inverseSurface,
        dayContentColor = scheme.onSurface,
        selectedDayContentColor = scheme.inverseOnSurface,
        selectedDayContainerColor = scheme.inverseSurface,
        todayContentColor = scheme.onSurface,
        todayDateBorderColor = scheme.outline,
        dividerColor = scheme.outlineVariant,
    )
    // If no day is selected when Set is pressed, onPick is skipped but onDismiss still runs;
    // Cancel and an outside dismiss call onDismiss only.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { ms ->
                    onPick(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate())
                }
                onDismiss()
            }, shape = RectangleShape) { Text("Set") }
        },
        dismissButton = { TextButton(onClick = onDismiss, shape = RectangleShape) { Text("Cancel") } },
        shape = RectangleShape,
        colors = colors,
    ) {
        // With showModeToggle off, the user cannot switch to typed date entry.
        DatePicker(state = state, showModeToggle = false, colors = colors)
    }
}

// ShotSlot — dashed capture slot with a camera icon and label; inline puts them
// in a row, otherwise they are stacked. Disabled and muted states dim the ink.
@Composable
fun ShotSlot(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Color = MaterialTheme.colorScheme.background,
    inline: Boolean = false,
    muted: Boolean = false,
) {
    // Disabled wins over muted: a slot that is both disabled and muted uses disabledContent.
    val ink = when {
        !enabled -> AdTheme.colors.disabledContent
        muted -> AdTheme.colors.textSecondary
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Height is fixed at 96dp, but width comes only from the caller's modifier; when enabled is
    // false, clickable ignores taps.
    Box(
        modifier
            .height(96.dp)
            .background(fill)
            .dashedBorder(MaterialTheme.colorScheme.outline)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The inline row uses a 22dp icon with plain labelLarge, while the stacked column uses a
        // 24dp icon and 14sp text.
        if (inline) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdIcon(AdIcon.CAMERA, size = 22.dp, tint = ink)
            Text(label, color = ink, style = MaterialTheme.typography.labelLarge)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AdIcon(AdIcon.CAMERA, size = 24.dp, tint = ink)
                Text(label, color = ink, style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp))
            }
        }
    }
}
