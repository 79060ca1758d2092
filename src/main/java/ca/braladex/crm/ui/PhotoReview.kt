/*
 * Draws a dark band for reviewing the shots taken: the title and an optional subtitle, a one-based
 * position counter, a close button and, when there is more than one shot, a scrolling strip of
 * numbered tiles. It keeps no state of its own. The caller supplies `index` and `count`, and taps
 * are only reported, through `onSelect` with the zero-based tile index and through `onClose`. The
 * highlight moves only when the caller passes a new `index`. The band uses the inverse surface
 * colour, and every mark on it uses the inverse foreground.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ca.braladex.crm.ui.theme.AdDimens

/**
 * The review of the shots taken so far: what they are for, which one is shown ("2 of 5"), one
 * numbered stop per shot to show another, and close to go back to the sheet.
 */
@Composable
fun PhotoReview(
    index: Int,
    count: Int,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // The one foreground colour for all text, the icon and the borders on the band; a selected
    // tile swaps it with the band colour.
    val ink = MaterialTheme.colorScheme.inverseOnSurface
    Column(
        modifier.fillMaxWidth().background(MaterialTheme.colorScheme.inverseSurface),
    ) {
        // The end takes only 4dp rather than the gutter, so the close target sits close to the
        // edge.
        Row(
            Modifier.fillMaxWidth().padding(start = AdDimens.gutter, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight lets the titles take whatever width the counter and close button leave,
            // so a long title ellipsizes instead of pushing the button off the band.
            Column(Modifier.weight(1f)) {
                Text(title, color = ink, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A subtitle of only whitespace counts as blank and takes no second line.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = ink, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // With nothing taken yet there is no position to tell.
            if (count > 0) {
                // `index` is zero-based, so index 1 with count 5 reads "2 of 5".
                Text("${index + 1} of $count", color = ink, style = MaterialTheme.typography.bodyMedium)
            }
            // The box is a full touch target around a 24dp icon, and the "Close" label is given
            // both as the click label and as the content description because the icon itself
            // carries no text.
            Box(
                Modifier
                    .size(AdDimens.touchTarget)
                    .clickable(onClickLabel = "Close", role = Role.Button, onClick = onClose)
                    .semantics { contentDescription = "Close" },
                contentAlignment = Alignment.Center,
            ) {
                AdIcon(AdIcon.CLOSE, size = 24.dp, tint = ink)
            }
        }
        // A lone shot needs no picker.
        if (count > 1) {
            // Content padding rather than outer padding keeps the first and last tiles in line
            // with the gutter while scrolled tiles run to the band's edge.
            LazyRow(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = AdDimens.gutter),
            ) {
                // The tiles are numbered `i + 1` for i from 0 to count − 1, so count 3 gives tiles
                // 1, 2 and 3, and a tap sends back the zero-based `i`.
                items(count) { i ->
                    val on = i == index
                    // Every tile has an ink border. Only the current tile is filled with ink, and
                    // `Role.Tab` together with `selected` lets a screen reader announce which tile
                    // is current.
                    Box(
                        Modifier
                            .size(AdDimens.touchTarget)
                            .background(if (on) ink else MaterialTheme.colorScheme.inverseSurface)
                            .border(AdDimens.hairline, ink)
                            .clickable(role = Role.Tab, onClick = { onSelect(i) })
                            .semantics { selected = on },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The number's colour is the inverse of the tile's fill, so it stays
                        // readable on both the filled tile and the empty ones.
                        Text(
                            "${i + 1}",
                            color = if (on) MaterialTheme.colorScheme.inverseSurface else ink,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}
