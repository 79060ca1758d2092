package ca.braladex.crm.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Tokens that have no slot in Material 3's [androidx.compose.material3.ColorScheme],
 * exposed via [AdTheme.colors]. Each has a light and a dark value.
 */
data class AdExtendedColors(
    val textSecondary: Color,     // secondary labels, small icons
    val outlineStrong: Color,     // strong/structural hairline
    val danger: Color,            // overdue / error / destructive text
    val activeContainer: Color,   // pale fill for the active nav destination
    val warning: Color,           // awaiting: amber text
    val warningContainer: Color,  // awaiting fill
    val success: Color,           // completed: muted green text
    val successContainer: Color,  // completed fill
    val disabledContent: Color,   // content color on a disabled control
    val textTertiary: Color,      // faint glyphs and placeholders
    val fillSecondary: Color,     // neutral fill behind a preview
    val fillTertiary: Color,      // paler fill of a tile around a preview
    val tintBg: Color,            // pale accent fill behind a small badge
)
