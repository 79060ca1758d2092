/*
 * Shows a modal bottom sheet for re-routing a reference to another person, built from the target,
 * a candidate list and the loading and online flags. The candidates are first narrowed for
 * handovers, then a single when picks either one status message or the list of rows. The order of
 * its branches matters: an empty list while offline shows the offline note even if loading is also
 * true. A row tap hands that candidate to onPick, and closing the sheet goes to onDismiss.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.AssignTarget
import ca.braladex.crm.data.CandidateDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The re-routing sheet. A list of who is free — name, role, and how many open
 * and overdue tasks they have — where a tap picks that person. Shows a plain
 * message instead of the list when offline with nobody to show, while still
 * loading, or when there is nobody to offer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssignSheet(
    target: AssignTarget,
    candidates: List<CandidateDto>,
    loading: Boolean,
    online: Boolean,
    onPick: (CandidateDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // A handover never offers the agent who already owns the reference.
    val shown = if (target.handover) {
        // Drops every entry whose id equals ownerId, duplicates included; if the owner is not in
        // the list, nothing is removed.
        candidates.filter { it.id != target.ownerId }
    } else {
        // Outside a handover the list passes through unchanged, so the current owner can still
        // appear.
        candidates
    }
    // Skipping the partial state makes the sheet open straight to full height rather than stopping
    // half-way.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    // The sheet title comes from the target, and dismissal is passed through unchanged to the
    // caller.
    AdSheet(
        title = target.title,
        onDismiss = onDismiss,
        sheetState = sheetState,
    ) {
        Column(Modifier.padding(horizontal = AdDimens.gutter)) {
            // Blank parts are left out before joining, so reference "A1" and vehicle "Van" give
            // "A1 · Van", a blank vehicle gives just "A1", and both blank give an empty line.
            Text(
                listOf(target.reference.takeIf { it.isNotBlank() }, target.vehicle.takeIf { it.isNotBlank() })
                    .filterNotNull()
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
            // Keeps the header apart from whatever the when below renders.
            Spacer(Modifier.height(16.dp))
        }
        when {
            // Offline with nobody to show: the list comes from the server.
            shown.isEmpty() && !online -> Text(
                "No connection, and nobody came through last time — the list of who is free " +
                    "comes from the server. Open Control once there is signal.",
                modifier = Modifier.padding(AdDimens.gutter),
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Still loading and nothing to show yet.
            shown.isEmpty() && loading -> Text(
                "Loading who is free…",
                modifier = Modifier.padding(AdDimens.gutter),
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Reached only when online and not loading, so the list really is empty; the wording
            // depends on whether the owner was filtered out.
            shown.isEmpty() -> Text(
                if (target.handover) "There is nobody else with search rights to take it over."
                else "Nobody with search rights is active right now.",
                modifier = Modifier.padding(AdDimens.gutter),
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            else -> shown.forEach { person ->
                HorizontalDivider(
                    thickness = AdDimens.hairline,
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // A divider is drawn before every row, so one sits above the first row and none
                // after the last. Because clickable comes before the padding, the whole padded
                // row, at least touchTarget high, takes the tap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(person) }
                        .defaultMinSize(minHeight = AdDimens.touchTarget)
                        .padding(horizontal = AdDimens.gutter, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(person.name, style = MaterialTheme.typography.bodyLarge)
                        // A blank role is skipped so the name stands alone instead of above an
                        // empty line.
                        if (person.role.isNotBlank()) {
                            Text(
                                person.role,
                                style = MaterialTheme.typography.bodySmall,
                                color = AdTheme.colors.textSecondary,
                            )
                        }
                    }
                    // Gives, for example, "1 task", "0 tasks", or "3 tasks · 2 overdue"; any
                    // positive overdue count adds the second part and switches the colour to
                    // warning.
                    Text(
                        listOf(
                            "${person.open} ${if (person.open == 1) "task" else "tasks"}",
                            if (person.overdue > 0) "${person.overdue} overdue" else null,
                        ).filterNotNull().joinToString(" · "),
                        color = if (person.overdue > 0) AdTheme.colors.warning
                        else AdTheme.colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
