package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.DealCardDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

@Composable
private fun Client(card: DealCardDto) {
    SectionCaption("Client")
    SectionBlock {
        Column(Modifier.padding(horizontal = AdDimens.gutter, vertical = 12.dp)) {
            Text(card.clientName ?: "—", style = MaterialTheme.typography.titleMedium)
            // With exactly one position the sibling counts are left out; any other count, zero
            // included, shows the total followed by the closed, in-progress and cancelled tallies.
            val positions = if (card.positionsInRequest == 1) {
                "A single position in the request"
            } else {
                "${card.positionsInRequest} positions in the request · " +
                    "${card.siblings.won} closed, ${card.siblings.inProgress} in progress, " +
                    "${card.siblings.cancelled} cancelled"
            }
            Text(
                listOf(positions).joinToString(" · "),
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun Vehicle(card: DealCardDto) {
    val shipment = card.shipment
    // Only the facts that are known become rows; the section is skipped when none are.
    val rows = buildList<@Composable () -> Unit> {
        // The VIN row appears whenever a shipment exists, even with no VIN, so an unrecorded VIN
        // stays visible.
        if (shipment != null) add {
            // A blank VIN counts as missing, so the row shows the placeholder, highlighted and not
            // in monospace.
            val vin = shipment.vin?.takeIf { it.isNotBlank() }
            KeyValueRow(
                shipment.vinLabel,
                vin ?: "not recorded yet",
                mono = vin != null,
                attention = vin == null,
            )
        }
        card.exteriorColor?.takeIf { it.isNotBlank() }
            ?.let { color -> add { KeyValueRow("Colour", color) } }
        card.destinationCountry?.takeIf { it.isNotBlank() }
            ?.let { country -> add { KeyValueRow("Going to", country) } }
        if (card.salesName.isNotBlank()) add { KeyValueRow("Sales manager", card.salesName) }
    }
    // With no rows, the caption is skipped too, so no empty section is drawn.
    if (rows.isEmpty()) return
    SectionCaption("Vehicle")
    SectionBlock {
        // Dividers go only between rows: three rows give two dividers, and a single row gets none.
        rows.forEachIndexed { index, row ->
            if (index > 0) RowDivider()
            row()
        }
    }
}
