package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/** One item of a work queue (approvals, ready to send): a raised card between hairlines, its parts stacked. */
@Composable
fun QueueCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The 8dp top padding sits outside the hairlines and spaces stacked cards apart.
    Column(modifier.fillMaxWidth().padding(top = 8.dp)) {
        ListEdge()
        // Caller content goes into a spacedBy(12.dp) column, so callers need no spacers between
        // parts.
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest).padding(AdDimens.gutter),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
        ListEdge()
    }
}

/**
 * The head of a [QueueCard]: the vehicle's mark ([stamp]), the title and its [sub] line, the
 * figure that matters on the right ([metric]) and an optional [pill] above the title.
 */
@Composable
fun CardHead(
    stamp: String,
    title: String,
    sub: String,
    metric: String? = null,
    pill: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BrandMark(stamp)
        // weight(1f) gives the middle the leftover width, so a long title wraps instead of pushing
        // the metric off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            pill?.invoke()
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            // A blank sub line is left out, so it adds no empty line and no extra 2dp gap.
            if (sub.isNotBlank()) {
                Text(sub, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // With no metric there is no right column, and the title takes the freed width.
        if (metric != null) {
            Text(metric, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Text and fill colours of a status tone; NEUTRAL is grey on the neutral fill. */
@Composable
private fun toneColors(tone: ChipTone): Pair<Color, Color> = when (tone) {
    // This when is exhaustive over ChipTone, so a new tone must be added here or the file stops
    // compiling.
    ChipTone.LATE -> AdTheme.colors.danger to MaterialTheme.colorScheme.errorContainer
    ChipTone.WAITING -> AdTheme.colors.warning to AdTheme.colors.warningContainer
    ChipTone.ACTIVE -> MaterialTheme.colorScheme.primary to AdTheme.colors.activeContainer
    ChipTone.DONE -> AdTheme.colors.success to AdTheme.colors.successContainer
    ChipTone.NEUTRAL -> AdTheme.colors.textSecondary to MaterialTheme.colorScheme.surfaceContainerHighest
}

@Composable
private fun ToneLabel(text: String, tone: ChipTone, shape: Shape, modifier: Modifier) {
    // The pair is text colour first, then fill; swapping them puts the text colour in the
    // background.
    val (ink, fill) = toneColors(tone)
    Box(
        modifier.height(AdDimens.chipHeight).background(fill, shape).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the label inside the fixed chip height.
        Text(text, color = ink, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/** A square status chip in the colours of its [tone]. */
@Composable
fun StatusChip(text: String, tone: ChipTone, modifier: Modifier = Modifier) =
    ToneLabel(text, tone, RectangleShape, modifier)

/** A rounded status label for a top bar, in the colours of its [tone]. */
@Composable
fun StatusPill(text: String, tone: ChipTone, modifier: Modifier = Modifier) =
    ToneLabel(text, tone, RoundedCornerShape(percent = 50), modifier)

/** How long an item has waited: "today", "1 day", "4 days". */
@Composable
fun WaitingChip(days: Int, modifier: Modifier = Modifier) =
    StatusChip(
        when (days) {
            // Zero reads "today" and one is singular, e.g. 4 gives "4 days"; a negative count
            // falls to else, giving "-2 days".
            0 -> "today"
            1 -> "1 day"
            else -> "$days days"
        },
        ChipTone.WAITING,
        modifier,
    )
