/*
 * Provides the shared bottom-sheet frame and two small sheet-body pieces, all styled from
 * MaterialTheme and AdTheme tokens. AdSheet wraps ModalBottomSheet in one vertically scrolling
 * column: a header row (optional brand mark, title with optional subtitle, and a close button), an
 * optional divider, then the caller's content. The sheet's own dismiss request and the close
 * button both call the same onDismiss. ChoiceRow keeps no selection state, so the caller tracks
 * which row is chosen and updates it in onClick.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Shared M3 bottom-sheet chrome — the design's small-modal anatomy (a
 * bottom sheet, not a centered dialog): top-left header block + close ✕,
 * scrollable body. Theme-token colors, sharp corners.
 */
@Composable
fun AdSheet(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: AnnotatedString? = null,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    divided: Boolean = false,
    /**
     * When set, a vehicle brand mark leads the header block.
     */
    vehicle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The default sheetState skips the partially expanded stop, so the sheet opens straight to
    // full height. Scrim taps, swipe-down and back all report through onDismissRequest, so the
    // caller must stop showing the sheet there.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        shape = RectangleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        tonalElevation = 0.dp,
        scrimColor = MaterialTheme.colorScheme.scrim,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The header sits inside the same scroll column as the content, so it scrolls away with
        // long bodies. The 24dp bottom padding keeps the last content item clear of the sheet
        // edge.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            // The end padding is only 4dp because the close box is a full touch target with its
            // icon centred, so the box itself supplies the visible margin. The 12dp bottom padding
            // is added only when divided, to space the header from the ListEdge.
            Row(
                Modifier.fillMaxWidth()
                    .padding(
                        start = AdDimens.gutter,
                        end = 4.dp,
                        bottom = if (divided) 12.dp else 0.dp,
                    ),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(if (vehicle != null) 12.dp else 8.dp),
            ) {
                // When a brand mark is present, the row gap widens from 8dp to 12dp.
                if (vehicle != null) {
                    BrandMark(vehicle, Modifier.padding(top = 8.dp))
                }
                // weight(1f) gives the text column all the width left after the mark and the close
                // box, so long titles wrap instead of pushing the close button off the row.
                Column(
                    Modifier.weight(1f).padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = AdTheme.colors.textSecondary,
                        )
                    }
                }
                // The contentDescription gives screen readers a label for an icon-only button, and
                // the touch-target size keeps the tap area larger than the 24dp icon.
                Box(
                    Modifier.size(AdDimens.touchTarget)
                        .clickable(role = Role.Button, onClick = onDismiss)
                        .semantics { contentDescription = "Close" },
                    contentAlignment = Alignment.Center,
                ) {
                    AdIcon(AdIcon.CLOSE, size = 24.dp, tint = MaterialTheme.colorScheme.onSurface)
                }
            }
            // The divider is drawn only between the header and the content, never after the
            // content.
            if (divided) ListEdge()
            // The content runs in the scroll column's ColumnScope and gets unbounded height, so a
            // lazy list placed directly here would have no height limit.
            content()
        }
    }
}

/**
 * Lets callers pass an unstyled string as the AnnotatedString subtitle, e.g. plain("Due today").
 */
fun plain(text: String): AnnotatedString = AnnotatedString(text)

/** "Needed" status mark in warning tokens. */
@Composable
fun NeededMark(modifier: Modifier = Modifier) {
    // The height is fixed at 18dp while the width follows the text plus 5dp on each side.
    Box(
        modifier
            .height(18.dp)
            .background(AdTheme.colors.warningContainer)
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 stops the label from wrapping inside the fixed 18dp height.
        Text(
            "Needed",
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, lineHeight = 14.sp),
            color = AdTheme.colors.warning,
            maxLines = 1,
        )
    }
}

/** Single-select radio row: label plus a 20dp radio mark, active fill toggled by [chosen]. */
@Composable
fun ChoiceRow(
    label: String,
    chosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Background and clickable come before the padding, so the fill and the tap area cover the
    // gutters too, not just the inset content.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (chosen) AdTheme.colors.activeContainer else Color.Transparent)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .defaultMinSize(minHeight = AdDimens.touchTarget)
            .padding(horizontal = AdDimens.gutter),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both the ring width and its colour depend on chosen, so the selected state is visible
        // even without the inner dot.
        Box(
            Modifier
                .size(20.dp)
                .border(
                    width = if (chosen) 2.dp else 1.5.dp,
                    color = if (chosen) MaterialTheme.colorScheme.primary else AdTheme.colors.textSecondary,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (chosen) {
                // A 10dp dot in the 20dp ring leaves 5dp per side; after the 2dp chosen border,
                // that gives a 3dp gap.
                Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
        }
        // The chosen row also switches to the heavier labelLarge style.
        Text(
            label,
            style = if (chosen) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
