/*
 * Shows a modal bottom sheet that asks the user for a reason before a confirm action, drawn
 * entirely from a ReasonDraft and reporting every edit through callbacks. With codes present it
 * lists one choice row per code and shows free text only for "other". With no codes it shows the
 * free text field alone. The sheet keeps no draft state of its own, so the caller must pass an
 * updated draft back in before a pick or a keystroke shows up.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.ReasonDraft
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

@Composable
fun ReasonSheet(
    draft: ReasonDraft,
    onReason: (String) -> Unit,
    onCode: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Opening the sheet fully skips the half-height stop, so the buttons are visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With codes, the question heads the sheet; without them, the question becomes the text
    // field's label instead. The subtitle drops blank parts, so subject "Order 7" with a blank
    // consequence gives just "Order 7".
    AdSheet(
        title = if (draft.codes.isNotEmpty()) draft.question else draft.title,
        onDismiss = onDismiss,
        subtitle = listOf(draft.subject, draft.consequence)
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .let(::plain),
        sheetState = sheetState,
    ) {
        if (draft.codes.isNotEmpty()) {
            Column(Modifier.fillMaxWidth()) {
                draft.codes.forEach {
                    // The click lambda is remembered per onCode and entry, so rows get a stable
                    // callback across recompositions.
                    ChoiceRow(it.label, draft.code == it.code, remember(onCode, it) { { onCode(it.code) } })
                }
            }
        } else {
            // Keeps a gap under the subtitle when there is no choice list.
            Spacer(Modifier.height(20.dp))
        }
        // Free text only when there is no list to pick from or "other" is chosen.
        if (draft.codes.isEmpty() || draft.code == "other") {
            AdTextField(
                value = draft.reason,
                onValueChange = onReason,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AdDimens.gutter)
                    .padding(top = if (draft.codes.isNotEmpty()) 8.dp else 0.dp),
                label = if (draft.codes.isEmpty()) draft.question else null,
                placeholder = if (draft.codes.isNotEmpty()) "Required comment" else null,
                hint = draft.hint.takeIf { it.isNotBlank() },
                singleLine = false,
                minLines = 2,
            )
        } else if (draft.hint.isNotBlank()) {
            // When the field is hidden, the hint still shows as plain text.
            Text(
                draft.hint,
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
                modifier = Modifier
                    .padding(horizontal = AdDimens.gutter)
                    .padding(top = 8.dp),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AdDimens.gutter)
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keep calls onDismiss, the same path as closing the sheet, so nothing is confirmed.
            AdButton(
                label = draft.keepLabel,
                onClick = onDismiss,
                level = ButtonLevel.SECONDARY,
            )
            // Fills the rest of the row; stays disabled until draft.ready.
            AdButton(
                label = draft.confirmLabel,
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                level = if (draft.danger) ButtonLevel.DANGER else ButtonLevel.PRIMARY,
                enabled = draft.ready,
            )
        }
    }
}
