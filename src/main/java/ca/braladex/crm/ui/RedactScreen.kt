/*
 * Shows one page of a document with the masks already placed on it, and lets the user drag new
 * rectangles over it, change page, pick a fill mode, undo and save. The screen reads all its state
 * from the RedactDraft it is given and sends every action out through its callbacks; the only
 * state it holds itself is the rectangle being dragged and the size the canvas last drew at.
 * PageCanvas turns a finished drag into fractions of the drawn page using fitRect. It draws the
 * stored masks by scaling their fractions with the same fit, so stored masks and new drags line up
 * with the page as it is shown.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import ca.braladex.crm.RedactDraft
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Lets the user drag masks over each page of a document before it is shared.
 */
@Composable
internal fun RedactScreen(
    draft: RedactDraft,
    page: ImageBitmap?,
    onAdd: (Float, Float, Float, Float) -> Unit,
    onUndo: () -> Unit,
    onFill: (String) -> Unit,
    onPage: (Int) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The hardware Back key goes through onBack as well.
    BackHandler(onBack = onBack)

    // The column stacks, from top to bottom: the status line, a divider, any error, the page area,
    // a divider, and the toolbar. Only the page area has a weight, so it takes the height the
    // other parts leave.
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { AdTopBar(title = "Hide what should not leave", onBack = onBack) },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The branches are checked in order, so loading hides every other message, and an
            // unredactable draft is explained before any mask count. For example, three masks on a
            // redactable, loaded page give "3 hidden on this page · drag to add another".
            val status = when {
                draft.loading -> "Opening the document…"
                !draft.redactable && draft.error != null ->
                    "The page did not load, so there is nothing to draw on. " +
                        "Go back and open it again."
                !draft.redactable ->
                    "A spreadsheet cannot be shown page by page, so there is " +
                        "nothing to draw on. Anything sensitive in it has to " +
                        "stay internal."
                draft.masksHere.isEmpty() ->
                    "Drag across the VIN, the dealer name, anything a buyer " +
                        "could trace. The client sees the result, never the original."
                else -> "${draft.masksHere.size} hidden on this page · " +
                    "drag to add another"
            }
            // The status turns to the warning colour whenever the draft cannot be redacted,
            // including while it is still loading, since only redactable is tested here.
            Text(
                status,
                color = if (draft.redactable) AdTheme.colors.textSecondary
                else AdTheme.colors.warning,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .padding(horizontal = AdDimens.gutter)
                    .padding(bottom = 12.dp),
            )

            HorizontalDivider(
                thickness = AdDimens.hairline,
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            // The error text is shown in addition to the status line, not in place of it, so an
            // unredactable draft with an error shows both the fixed explanation and the error
            // itself.
            draft.error?.let {
                Text(
                    it,
                    color = AdTheme.colors.warning,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(AdDimens.gutter),
                )
            }

            // The page fills whatever the toolbar leaves over.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
                contentAlignment = Alignment.Center,
            ) {
                // While no bitmap has arrived, the page area stays an empty coloured box and no
                // drag can start.
                page?.let {
                    // Passing redactable as enabled is what stops drags on documents that have no
                    // pages to draw on.
                    PageCanvas(it, draft, draft.redactable, onAdd)
                }
            }

            HorizontalDivider(
                thickness = AdDimens.hairline,
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            Column(
                modifier = Modifier.padding(AdDimens.gutter),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Paging controls appear only for documents with more than one page, so a one-page
                // document shows just the fill and action rows.
                if (draft.pages > 1) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The page index is zero-based, so page 0 of 3 reads "Page 1 of 3".
                        Text(
                            "Page ${draft.page + 1} of ${draft.pages}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                            // The paging buttons reuse the fill chip with selected set to false,
                            // so they show the unselected look and only change their text colour
                            // when disabled. Both are disabled while a page is loading, so a
                            // second page change cannot start before the first has finished.
                            FillChoice("Previous", false, draft.page > 0 && !draft.loading) {
                                onPage(draft.page - 1)
                            }
                            // Next is enabled only up to the next-to-last page, since page must
                            // stay below pages - 1 for another step; on the last page of 3 (index
                            // 2) it is off.
                            FillChoice(
                                "Next",
                                false,
                                draft.page < draft.pages - 1 && !draft.loading,
                            ) { onPage(draft.page + 1) }
                        }
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Fill",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                        // The fill modes are passed as the plain strings "white" and "sample", and
                        // a chip shows as selected only when draft.fill equals its string exactly.
                        FillChoice("White", draft.fill == "white") { onFill("white") }
                        FillChoice(
                            "Match background",
                            draft.fill == "sample",
                        ) { onFill("sample") }
                    }
                }

                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Undo is offered only when this page has masks, and it is blocked during a
                    // save.
                    AdButton(
                        "Undo last",
                        onUndo,
                        level = ButtonLevel.SECONDARY,
                        enabled = draft.masksHere.isNotEmpty() && !draft.saving,
                    )
                    // Done is blocked during a save, and its label changes to show that a save is
                    // running, so onSave is not called a second time from here.
                    AdButton(
                        if (draft.saving) "Saving…" else "Done",
                        onSave,
                        level = ButtonLevel.PRIMARY,
                        enabled = draft.redactable && !draft.saving,
                    )
                }
            }
        }
    }
}

/** Draws the page, lets the user drag masks across it, and knows the fit. */
@Composable
private fun PageCanvas(
    page: ImageBitmap,
    draft: RedactDraft,
    enabled: Boolean,
    onAdd: (Float, Float, Float, Float) -> Unit,
) {
    // Both the image and the canvas fill the same box, so canvas coordinates and the fitted image
    // share one origin.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The canvas fills the box; the page itself is scaled to fit inside
        // it and centred, so drags are translated into page fractions.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Holds the drag in canvas pixels from its start until it ends or is cancelled; while
            // it is null, no outline is drawn.
            var live by remember { mutableStateOf<Rect4?>(null) }
            var canvasSize by remember { mutableStateOf(Size.Zero) }

            // ContentScale.Fit places the bitmap the same way fitRect computes, so the masks drawn
            // on the canvas sit over the image shown below it.
            Image(
                bitmap = page,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            Canvas(
                Modifier
                    .fillMaxSize()
                    .pointerInput(enabled, page) {
                        // When disabled the handler returns without listening, so no mask can be
                        // started; keying pointerInput on enabled and the page restarts it when
                        // either changes, so a drag maps against the page now shown.
                        if (!enabled) return@pointerInput
                        // A drag starts as a zero-size rectangle at the touch point, and each
                        // later pointer position is passed to grow. On end, onAdd gets the
                        // rectangle once as page fractions and the live rectangle is cleared; a
                        // cancel clears it without calling onAdd.
                        detectDragGestures(
                            onDragStart = { live = Rect4(it.x, it.y, it.x, it.y) },
                            onDrag = { change, _ ->
                                val r = live
                                if (r != null) live = r.grow(change.position.x, change.position.y)
                            },
                            onDragEnd = {
                                live?.let {
                                    // The fit is recomputed from the size the canvas last drew at,
                                    // so the drag maps against the same page placement the user
                                    // saw; before the first draw canvasSize is zero and the
                                    // fallback fit is used.
                                    val fit = fitRect(canvasSize, page.width.toFloat(), page.height.toFloat())
                                    // Each corner is shifted by the page's offset and divided by
                                    // its drawn size. Example: a 1000x800 canvas and a 2000x1000
                                    // page give a fit of left 0, top 150, size 1000x500; a drag
                                    // from (100,200) to (300,400) is sent as 0.1, 0.1, 0.3, 0.5.
                                    onAdd(
                                        (it.minX() - fit.left) / fit.width,
                                        (it.minY() - fit.top) / fit.height,
                                        (it.maxX() - fit.left) / fit.width,
                                        (it.maxY() - fit.top) / fit.height,
                                    )
                                }
                                live = null
                            },
                            onDragCancel = { live = null },
                        )
                    },
            ) {
                // Writing the size here is the only place canvasSize is set; drags read it in
                // onDragEnd.
                canvasSize = size
                // The fit is recomputed on every draw from the current size, so stored masks
                // follow the page when the canvas is resized. Their fractions are scaled by the
                // drawn page size and offset by its corner.
                val fit = fitRect(size, page.width.toFloat(), page.height.toFloat())
                // Masks already set for this page.
                draft.masksHere.forEach { m ->
                    drawRect(
                        color = Color(0xFF1B366F).copy(alpha = 0.55f),
                        topLeft = Offset(
                            fit.left + m.x.toFloat() * fit.width,
                            fit.top + m.y.toFloat() * fit.height,
                        ),
                        size = Size(
                            m.w.toFloat() * fit.width,
                            m.h.toFloat() * fit.height,
                        ),
                    )
                }
                // The one being drawn, shown hollow so it does not hide the page.
                live?.let {
                    // The live rectangle is already in canvas pixels, so it is drawn without the
                    // fit. Taking min and abs keeps its size positive when the drag runs up or to
                    // the left.
                    drawRect(
                        color = Color(0xFF1B366F),
                        topLeft = Offset(min(it.x1, it.x2), min(it.y1, it.y2)),
                        size = Size(abs(it.x2 - it.x1), abs(it.y2 - it.y1)),
                        style = Stroke(width = 3f),
                    )
                }
            }
        }
    }
}

/** Where the page sits inside the canvas once it has been scaled to fit. */
private fun fitRect(canvas: Size, imageWidth: Float, imageHeight: Float): Fit {
    // Before the canvas has a real size, a unit fit at the origin is returned, so callers still
    // get a non-zero width and height to divide by.
    if (canvas.width <= 0f || canvas.height <= 0f) return Fit(0f, 0f, 1f, 1f)
    // Taking the smaller of the two ratios makes the whole page fit; for a 1000x800 canvas and a
    // 2000x1000 page, the scale is min(0.5, 0.8) = 0.5.
    val scale = min(canvas.width / imageWidth, canvas.height / imageHeight)
    val w = imageWidth * scale
    val h = imageHeight * scale
    // The spare space is split equally on both sides to centre the page: in the example above,
    // (800 - 500) / 2 gives top 150. Width and height are kept at least 1, so the divisions in
    // onDragEnd never divide by zero.
    return Fit((canvas.width - w) / 2f, (canvas.height - h) / 2f, max(1f, w), max(1f, h))
}

/** Selectable chip used for the fill mode and the page buttons. */
@Composable
private fun FillChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled chip keeps its background colour and only ignores clicks, so the state shows only
    // in its text colour.
    Box(
        Modifier
            .background(
                if (selected) MaterialTheme.colorScheme.surfaceInk()
                else MaterialTheme.colorScheme.surfaceContainerLowest,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            label,
            color = when {
                // Selection is checked before enabled, so a chip that is both selected and
                // disabled still uses the selected text colour.
                selected -> MaterialTheme.colorScheme.onPrimary
                !enabled -> MaterialTheme.colorScheme.outlineVariant
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Background of a selected chip. */
@Composable
private fun ColorScheme.surfaceInk(): Color = onSurface

/** The page's place in the canvas: its top-left corner and its drawn size, in canvas pixels. */
private data class Fit(val left: Float, val top: Float, val width: Float, val height: Float)
