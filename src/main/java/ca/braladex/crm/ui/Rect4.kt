package ca.braladex.crm.ui

import kotlin.math.max
import kotlin.math.min

/**
 * Opposite corners of a rectangle, stored as two coordinate pairs rather than offset plus size.
 */
internal data class Rect4(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

/** Moves the dragged corner to (x, y); the corner the drag started from stays put. */
internal fun Rect4.grow(x: Float, y: Float): Rect4 = copy(x2 = x, y2 = y)

/** The edges whichever way the drag went, so a drag up or left still gives left ≤ right. */
internal fun Rect4.minX(): Float = min(x1, x2)

internal fun Rect4.minY(): Float = min(y1, y2)

internal fun Rect4.maxX(): Float = max(x1, x2)

internal fun Rect4.maxY(): Float = max(y1, y2)
