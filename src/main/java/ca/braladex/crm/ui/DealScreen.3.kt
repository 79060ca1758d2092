package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

// The delivery section of the deal screen. It shows the delivery address,
// or a prompt to record it when none is set.
@Composable
private fun Delivery(card: DealCardDto, canRecord: Boolean, onCollect: () -> Unit) {
    SectionCaption("Delivery address")
    SectionBlock {
        val address = card.deliveryAddress
        // A null, empty or whitespace-only address counts as unset and shows the prompt, so a
        // blank value never renders as an empty title.
        if (!address.isNullOrBlank()) {
            Column(
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp),
            ) {
                Text(text = address, style = MaterialTheme.typography.titleMedium)

                // This line is tied to the address being present, not to any separate flag, so the
                // warehouse step reads as unblocked whenever an address is shown.
                Text(
                    text = "Collected \u00b7 the warehouse step is unblocked",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AdTheme.colors.success,
                )
            }
        } else {
            // The empty state uses slightly more vertical padding than the address view.
            Column(
                modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AdIcon(AdIcon.NO_ADDRESS, size = 22.dp, tint = AdTheme.colors.warning)

                    Text(
                        text = "The vehicle cannot be accepted at the warehouse until the " +
                            "client says where it goes.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }

                // Without permission to record, the warning still shows but no action is offered;
                // the button calls onCollect and does not change the address itself.
                if (canRecord) {
                    AdButton(
                        text = "Record the address",
                        onClick = onCollect,
                        level = ButtonLevel.SECONDARY,
                    )
                }
            }
        }
    }
}
