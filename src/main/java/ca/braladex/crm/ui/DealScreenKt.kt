package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.DealCardState
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Head(
    state: DealCardState,
    pending: QueuedAction?,
    refused: QueuedAction?,
    onDismissFailure: (String) -> Unit,
) {
    // card may be null; the title row still renders from state.vehicle, and only the card-based
    // chips are skipped.
    val deal = state.card
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(start = AdDimens.gutter, end = AdDimens.gutter, top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Vehicle title; falls back to "Deal" when the vehicle is blank.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            BrandMark(state.vehicle)
            Text(
                state.vehicle.takeUnless(String::isBlank) ?: "Deal",
                modifier = Modifier.padding(top = 3.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // Status chips for the card and the queued action.
        if (deal != null || pending != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (deal != null) {
                    // "failed" and "closed" are checked before the stuck test, so a finished deal
                    // never shows the no-movement chip.
                    when (deal.state) {
                        "failed" -> StatusChip("Failed", ChipTone.LATE)
                        "closed" -> StatusChip("Closed", ChipTone.DONE)
                        // This branch is a Boolean condition matched against the String in
                        // deal.state. It can only match if stuck(deal) equals that state string,
                        // so this chip depends on how stuck is written.
                        stuck(deal) -> StatusChip("No movement for ${deal.standingDays} days", ChipTone.WAITING)
                        else -> Text("standing ${deal.standingDays} ${if (deal.standingDays == 1) "day" else "days"}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = AdTheme.colors.textSecondary, modifier = Modifier.align(Alignment.CenterVertically))
                    }
                    if (owesAddress(deal)) StatusChip("No address yet", ChipTone.WAITING)
                    // The position chip is shown only when the request holds more than one
                    // position; a single position adds nothing.
                    if (deal.positionsInRequest > 1) {
                        StatusChip("Position ${deal.position} of ${deal.positionsInRequest}", ChipTone.NEUTRAL)
                    }
                }
                if (pending != null) {
                    // A queued action shows exactly one chip, "Sent" or "Queued", decided by its
                    // sent flag.
                    if (pending.sent) StatusChip("Sent", ChipTone.DONE) else StatusChip("Queued", ChipTone.NEUTRAL)
                }
            }
        }

        pending?.let {
            // Unsent actions get a "waiting to send" suffix on the same fact text.
            FactLine(if (it.sent) it.fact else "${it.fact} · waiting to send")
        }

        // A refused action stays on screen until the dealer dismisses it.
        refused?.let { failed ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Not recorded · ${failed.failure}", style = MaterialTheme.typography.bodyMedium,
                    color = AdTheme.colors.warning, modifier = Modifier.weight(1f))
                // The remember key covers onDismissFailure and refused, so a new refused action or
                // callback rebuilds the click lambda with the current id instead of dismissing a
                // stale one.
                AdButton("Dismiss", onClick = remember(onDismissFailure, refused) { { onDismissFailure(failed.id) } },
                    level = ButtonLevel.QUIET)
            }
        }
    }
}
