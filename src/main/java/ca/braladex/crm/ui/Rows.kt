package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import ca.braladex.crm.DoneToday
import ca.braladex.crm.clockOf
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme
import java.util.Locale

/** The hairline that closes a block of rows at its top or bottom, edge to edge. */
@Composable
fun ListEdge(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, thickness = AdDimens.hairline, color = MaterialTheme.colorScheme.outlineVariant)

/**
 * The hairline between two rows of one block; lighter than [ListEdge] so the block still reads as
 * one. Callers inset it with a padding modifier where the rows have a leading mark.
 */
@Composable
fun RowDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, thickness = AdDimens.hairline, color = MaterialTheme.colorScheme.surfaceContainerHighest)

/**
 * One row of a list on the raised surface: an optional vehicle mark ([avatar]) or [leading] cell,
 * the title with its subtitle and anything [below] them, and the [trailing] cell. A null [onClick]
 * leaves the row untappable, which is how rows waiting on the queue or on the network refuse taps.
 */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: AnnotatedString? = null,
    avatar: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable comes before defaultMinSize and padding, so the padded row takes the tap. A null
    // onClick adds neither a click nor the Button role.
    Row(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .defaultMinSize(minHeight = AdDimens.rowMinHeight)
            .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // avatar and leading can both be given; both are drawn, the mark first.
        if (avatar != null) BrandMark(avatar)
        leading?.invoke()
        // Weight 1f gives the trailing cell its own width first; the title wraps to 2 lines, then
        // ellipsises.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty subtitle takes no line, so a row with nothing to add stays one line high.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            below?.invoke()
        }
        if (trailing != null) {
            // Wrapped in a Row so several trailing items line up side by side.
            Row(verticalAlignment = Alignment.CenterVertically) { trailing() }
        }
    }
}

/**
 * A row's subtitle: the [parts] joined by " · ", then the [late] label set off in the warning
 * colour. The [top] row, the one standing longest, gets it bold in the danger colour instead.
 */
@Composable
fun subWithLate(parts: List<String>, late: String?, top: Boolean): AnnotatedString {
    // top only changes anything when late is non-null.
    val lateColor = if (top) AdTheme.colors.danger else AdTheme.colors.warning
    return buildAnnotatedString {
        // Blank parts are dropped so separators never double: ["A", "", "B"] gives "A · B".
        append(parts.filter { it.isNotBlank() }.joinToString(" · "))
        if (late != null) {
            // The separator goes in only when text came before; no parts and late "3 days" gives
            // just "3 days".
            if (length > 0) append(" · ")
            withStyle(SpanStyle(color = lateColor, fontWeight = if (top) FontWeight.SemiBold else null)) { append(late) }
        }
    }
}

/** A placeholder row while nothing is loaded: one grey bar per entry of [cells], each that fraction of the width. */
@Composable
fun RowSkeleton(cells: List<Float>, modifier: Modifier = Modifier) {
    // The same background, minimum height and gutter as ListRow keep the placeholders in the place
    // of real rows.
    Column(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .defaultMinSize(minHeight = AdDimens.rowMinHeight)
            .padding(horizontal = AdDimens.gutter, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The first bar stands for the title and is drawn taller than the lines under it.
        cells.forEachIndexed { index, width ->
            Box(
                Modifier
                    .fillMaxWidth(width)
                    .height(if (index == 0) 14.dp else 10.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            )
        }
    }
}

/** Bar widths of the three placeholder rows, varied so they do not read as real, equal rows. */
private val skeletonRows = listOf(
    listOf(0.62f, 0.34f, 0.8f),
    listOf(0.48f, 0.3f, 0.66f),
    listOf(0.56f, 0.26f, 0.72f),
)

/** A short block of placeholder rows for a screen whose content has not arrived yet. */
@Composable
fun SkeletonList(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        ListEdge()
        // Dividers go only between rows; ListEdge closes both ends.
        skeletonRows.forEachIndexed { index, cells ->
            if (index > 0) RowDivider()
            RowSkeleton(cells)
        }
        ListEdge()
    }
}

/** What a list shows when it has nothing: a headline, a sentence on why, and an optional icon above. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    icon: AdIcon? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon takes a line only when given.
        if (icon != null) AdIcon(icon, size = 32.dp, tint = AdTheme.colors.textSecondary)
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        Text(body, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A label on the left and its value on the right. [mono] sets the value in a fixed-width face
 * (VINs); [attention] marks a value that is still missing in the warning colour.
 */
@Composable
fun KeyValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    attention: Boolean = false,
) {
    Row(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = AdDimens.touchTarget)
            .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AdDimens.gutter),
    ) {
        // Weights 1 to 1.5 give the label two fifths and the value three fifths of the width left
        // after the gap.
        Text(label, Modifier.weight(1f), color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // Set at the end, so values line up on the right edge whatever their length.
        Text(
            value,
            Modifier.weight(1.5f),
            color = if (attention) AdTheme.colors.warning else MaterialTheme.colorScheme.onSurface,
            style = if (mono) MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
            else MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}

/** The fact a queued action records, shown with a tick where the buttons stood. */
@Composable
fun FactLine(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AdIcon(AdIcon.CHECK, size = 16.dp, tint = AdTheme.colors.success)
        Text(text, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A task finished today: muted mark, title and vehicle, and the time it was done. */
@Composable
fun DoneRow(done: DoneToday, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .defaultMinSize(minHeight = AdDimens.rowMinHeight)
            .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The muted mark and secondary text set finished rows apart from open ones.
        BrandMark(done.vehicle, muted = true)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(done.title, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.titleMedium)
            Text(done.vehicle, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            AdIcon(AdIcon.CHECK, size = 16.dp, tint = AdTheme.colors.success)
            Text(clockOf(done.at), color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A file size for people: "820 B", "14 KB", "2.3 MB". */
fun bytes(count: Long): String = when {
    // 1023 gives "1023 B"; a negative count also lands here, e.g. -5 gives "-5 B".
    count < 1024 -> "$count B"
    // Integer division truncates: 14847 gives "14 KB", not 14.5. Anything from 1 MB up, even
    // gigabytes, stays in MB with one decimal and a dot from Locale.US: 2411724 gives "2.3 MB".
    count < 1024 * 1024 -> "${count / 1024} KB"
    else -> "%.1f MB".format(Locale.US, count / (1024.0 * 1024.0))
}
