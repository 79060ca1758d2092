package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ca.braladex.crm.atMoment
import ca.braladex.crm.data.HistoryEntryDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/** Collapsible history section: a header row that toggles [open], then one row per entry while open. */
private fun LazyListScope.history(
    entries: List<HistoryEntryDto>,
    open: Boolean,
    onToggle: () -> Unit,
) {
    item(key = "history") {
        // The gap sits inside the header item, so it scrolls and appears with the header.
        Spacer(Modifier.height(12.dp))
        ListEdge()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                .clickable(role = Role.Button, onClick = onToggle)
                .defaultMinSize(minHeight = 56.dp)
                .padding(horizontal = AdDimens.gutter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "History",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "${entries.size} ${if (entries.size == 1) "event" else "events"}",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
            AdIcon(
                icon = if (open) AdIcon.CHEVRON_UP else AdIcon.CHEVRON_DOWN,
                tint = AdTheme.colors.textSecondary,
            )
        }
        // Closes the section's bottom edge when collapsed, because the "history-end" item that
        // draws it is skipped then.
        if (!open) ListEdge()
    }
    // While collapsed, only the header item is emitted, so neither the entry rows nor the
    // "history-end" item exist.
    if (!open) return
    // Keys come from the position, such as "history-0" and "history-1", so they stay unique even
    // if two entries are equal.
    entries.forEachIndexed { i, row ->
        item(key = "history-$i") {
            // Every row draws its divider above itself, so the first one also separates it from
            // the header.
            RowDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                    .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = row.what,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = row.`when`.atMoment(),
                    style = MaterialTheme.typography.bodySmall,
                    color = AdTheme.colors.textSecondary,
                )
            }
        }
    }
    // Draws the bottom edge only when open, so exactly one closing edge appears in either state.
    item(key = "history-end") { ListEdge() }
}
