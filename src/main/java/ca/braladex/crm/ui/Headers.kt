package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.braladex.crm.PersonCardState
import ca.braladex.crm.data.PermissionSpecDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/** A block of rows on the raised surface, closed by a hairline above and below. */
@Composable
fun SectionBlock(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth()) {
        ListEdge()
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest), content = content)
        ListEdge()
    }
}

/** The small caption over a [SectionBlock], with an optional line under it ([sub]). */
@Composable
fun SectionCaption(title: String, modifier: Modifier = Modifier, sub: String? = null) {
    Column(
        modifier.fillMaxWidth().padding(start = AdDimens.gutter, end = AdDimens.gutter, top = 20.dp, bottom = 6.dp),
    ) {
        Text(title, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.labelLarge)
        if (sub != null) Text(sub, color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** The heading of one part of a card screen, set above the block it names. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier.fillMaxWidth().padding(start = AdDimens.gutter, end = AdDimens.gutter, top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** An upper-case overline that opens a group of form lines. */
@Composable
fun EyebrowHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title.uppercase(),
        modifier.fillMaxWidth().padding(start = AdDimens.gutter, end = AdDimens.gutter, top = 24.dp, bottom = 6.dp),
        color = AdTheme.colors.textSecondary,
        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.8.sp),
    )
}

/**
 * The title over a group of rows, closed by a hairline. Given the rights in the group ([keys]) and
 * a person's [card], it also counts how many of them the card holds, e.g. "2 of 5".
 */
@Composable
fun GroupHeader(
    title: String,
    keys: List<PermissionSpecDto> = emptyList(),
    card: PersonCardState? = null,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().height(AdDimens.groupHeader).padding(horizontal = AdDimens.gutter),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                title,
                Modifier.weight(1f).padding(bottom = 6.dp),
                color = AdTheme.colors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
            // The count needs both a card and keys: 5 keys with 2 in card.picked shows "2 of 5". A
            // key listed twice counts twice.
            if (card != null && keys.isNotEmpty()) {
                Text(
                    "${keys.count { it.key in card.picked }} of ${keys.size}",
                    Modifier.padding(bottom = 6.dp),
                    color = AdTheme.colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        ListEdge()
    }
}

/** Closes a group opened by [GroupHeader] and leaves a gap before the next one. */
@Composable
fun GroupEdge(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        ListEdge()
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Today's top-bar action: record a vehicle found without a client. It needs the server, so it is
 * off while offline or while an earlier one is still [starting].
 */
@Composable
fun TopBarActions(canStock: Boolean, starting: Boolean, online: Boolean, onStock: () -> Unit) {
    // Without the right to stock, nothing is drawn, not even a disabled button.
    if (!canStock) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is dropped while starting, so "Starting…" stands alone and cannot be tapped
        // again.
        TopBarAction(
            label = if (starting) "Starting…" else "Found a vehicle",
            onClick = onStock,
            enabled = online && !starting,
            icon = if (starting) null else AdIcon.PLUS,
        )
    }
}
