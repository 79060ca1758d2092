/*
 * Draws a single checkbox row in Compose. TickRow lays out the box, the label, the optional
 * consequence line and the slot, and wires touch taps and accessibility clicks to the same
 * onToggle callback. TickBox paints the square from checked and enabled alone. The row keeps no
 * state of its own, so the caller owns checked and must flip it in onToggle for the row to change.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * One boolean check element: a tick box followed by [label].
 *
 * [means] is an optional consequence line shown under the label;
 * it is skipped when blank. The optional [below] slot renders under
 * it at row width and is absent when null.
 *
 * The whole row is one checkbox for accessibility and toggles via
 * [onToggle] only while [enabled].
 *
 * Box grammar: checked — filled square with a check mark;
 * unchecked — outlined square; unchecked and disabled — dashed
 * outline.
 */
@Composable
fun TickRow(
    checked: Boolean,
    enabled: Boolean,
    label: String,
    means: String,
    onToggle: () -> Unit,
    below: (@Composable () -> Unit)? = null,
) {
    // Read once and shared by the row background and the label color.
    val scheme = MaterialTheme.colorScheme

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(scheme.surfaceContainerLowest)
            .tapOnly(onTap = onToggle, enabled = enabled)
            .semantics(mergeDescendants = true) {
                role = Role.Checkbox
                this.toggleableState = ToggleableState(checked)
                if (!enabled) disabled()
                // The lambda returns enabled to report whether the action was handled; when
                // disabled it returns false without calling onToggle.
                onClick {
                    if (enabled) onToggle()
                    enabled
                }
            }
            .defaultMinSize(minHeight = 56.dp)
            .padding(horizontal = AdDimens.gutter, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TickBox(checked = checked, enabled = enabled)
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = if (enabled) scheme.onSurface else AdTheme.colors.disabledContent,
            )
            // Empty and whitespace-only strings such as "  " both skip the line.
            if (means.isNotBlank()) {
                Text(
                    text = means,
                    style = MaterialTheme.typography.bodySmall,
                    color = AdTheme.colors.textSecondary,
                )
            }
            below?.invoke()
        }
    }
}

@Composable
private fun TickBox(checked: Boolean, enabled: Boolean) {
    val scheme = MaterialTheme.colorScheme
    // When checked, this color fills the box, so a checked disabled row shows a box filled in the
    // disabled color.
    val ink = if (enabled) scheme.primary else AdTheme.colors.disabledContent
    Box(
        modifier = Modifier
            .size(20.dp)
            .background(if (checked) ink else scheme.surfaceContainerLowest)
            .then(
                when {
                    // A checked box draws no border, since the fill marks it.
                    checked -> Modifier
                    enabled -> Modifier.border(1.5.dp, AdTheme.colors.textSecondary)
                    else -> Modifier.dashedBorder(scheme.outline)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // The 16dp mark sits centred in the 20dp box and uses onPrimary to contrast with the
            // fill.
            AdIcon(icon = AdIcon.CHECK, size = 16.dp, tint = scheme.onPrimary)
        }
    }
}
