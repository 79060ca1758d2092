/*
 * Shows a full-height modal bottom sheet where the user enters a delivery address and an optional
 * note for a draft, then confirms it. DeliverySheet only renders the DeliveryDraft it receives and
 * reports each edit, cancel and confirm through its callbacks, so the caller must pass back an
 * updated draft for typed text to appear. Swiping the sheet away is blocked while draft.filled is
 * true, and confirming is possible only while draft.ready is true and draft.sending is false.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import ca.braladex.crm.DeliveryDraft
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliverySheet(
    draft: DeliveryDraft,
    onDismiss: () -> Unit,
    onAddress: (String) -> Unit,
    onNote: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    // skipPartiallyExpanded drops the half-height stop. For example, when draft.filled is true, a
    // swipe down targets Hidden, so the check returns false and the sheet stays open; when filled
    // is false, it returns true and the sheet hides.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        // Refuse to hide the sheet while the draft holds entered content.
        confirmValueChange = { target ->
            target != SheetValue.Hidden || !draft.filled
        },
    )

    AdSheet(
        title = "Delivery address",
        onDismiss = onDismiss,
        sheetState = state,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = AdDimens.gutter),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Context line joining the draft's reference and vehicle with a middle dot.
            Text(
                text = "${draft.reference} · ${draft.vehicle}",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
            Text(
                text = "Where the client wants the vehicle taken. The deal cannot reach the warehouse without it.",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
        }
        Column(
            modifier = Modifier
                .padding(horizontal = AdDimens.gutter)
                .padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // minLines = 3 reserves three lines of height even when empty, and Words
            // capitalization suits street and city names.
            AdTextField(
                value = draft.address,
                onValueChange = onAddress,
                modifier = Modifier.fillMaxWidth(),
                label = "Address",
                placeholder = "Street, city, country, postcode",
                singleLine = false,
                minLines = 3,
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Default,
                    ),
            )
            // Multi-line without minLines, so this field starts one line tall and grows with its
            // text.
            AdTextField(
                value = draft.note,
                onValueChange = onNote,
                modifier = Modifier.fillMaxWidth(),
                label = "Note (optional)",
                placeholder = "Who receives it, when they are in, gate codes",
                singleLine = false,
            )

            // Only rendered when the draft carries an error; a null error takes no space.
            draft.error?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = AdTheme.colors.warning,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Calls onDismiss directly rather than hiding the sheet state, so the filled check
                // above does not stop this path.
                AdButton(
                    label = "Cancel",
                    onClick = onDismiss,
                    level = ButtonLevel.SECONDARY,
                )
                // weight(1f) gives this button the width Cancel leaves free. While sending, the
                // label changes and the button is disabled, which blocks repeated confirms.
                AdButton(
                    label = if (draft.sending) "Sending…" else "Write it down",
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    level = ButtonLevel.PRIMARY,
                    enabled = draft.ready && !draft.sending,
                )
            }
        }
    }
}
