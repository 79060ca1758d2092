package ca.braladex.crm.ui

/**
 * Opposite corners of a rectangle, stored as two coordinate pairs rather than offset plus size.
 */
private data class Rect4(val x1: Float, val y1: Float, val x2: Float, val y2: Float)
