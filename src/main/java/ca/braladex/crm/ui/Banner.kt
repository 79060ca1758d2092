/*
 * Two Compose banners report connectivity: OfflineBanner shows a full-width warning sentence
 * closed by a hairline divider, and CatchingUpBanner shows a queued-actions sentence above a
 * progress bar. The bar's filled width animates toward sent divided by total. Callers supply the
 * timestamp and counts on each recomposition, and only the animated fraction carries over between
 * frames.
 */
package ca.braladex.crm.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.clockOf
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

import java.time.Instant

// The offline line says what is true and what happens next; the catching-up
// line shows the reconnection happening.

/** What the view shows and since when. */
@Composable
fun OfflineBanner(
    staleAt: Long?,
    modifier: Modifier = Modifier,
    instead: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A non-null instead always wins, even when staleAt is set. Otherwise staleAt, in epoch
        // milliseconds, is turned into an Instant's ISO-8601 string before clockOf formats it into
        // the sentence.
        val line =
            instead
                ?: if (staleAt == null) {
                    "No connection. Anything you do is queued and sends itself when it is back."
                } else {
                    "No connection. Showing what was loaded at " +
                        clockOf(Instant.ofEpochMilli(staleAt).toString()) + "."
                }
        // Background comes before padding in the chain, so the warning colour fills the padded
        // area as well as the text.
        Text(
            text = line,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(AdTheme.colors.warningContainer)
                    .padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            color = AdTheme.colors.warning,
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider(thickness = AdDimens.hairline, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** The queue draining after reconnection, with a determinate bar. */
@Composable
fun CatchingUpBanner(
    sent: Int,
    total: Int,
    modifier: Modifier = Modifier,
) {
    // The zero check avoids dividing by zero when nothing is queued. For example, sent 3 of total
    // 4 targets 0.75, and the bar animates there from its previous value rather than jumping.
    val fraction by animateFloatAsState(
        targetValue = if (total == 0) 0f else sent.toFloat() / total,
        label = "queue",
    )
    Column(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only a total of exactly 1 takes the singular, so a total of 0 reads "Sending 0 queued
        // actions". The sentence shows the total, not how many remain.
        val line =
            if (total == 1) {
                "Back online. Sending 1 queued action."
            } else {
                "Back online. Sending $total queued actions."
            }
        Text(
            text = line,
            modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This outer box is the full-width track that shows behind the unfilled part.
        Box(
            Modifier.fillMaxWidth()
                .height(AdDimens.progressBar)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        ) {
            // The fill takes the animated fraction of the track's width from the start edge, which
            // is the Box's default alignment.
            Box(
                Modifier.fillMaxWidth(fraction)
                    .height(AdDimens.progressBar)
                    .background(MaterialTheme.colorScheme.inverseSurface),
            )
        }
    }
}
