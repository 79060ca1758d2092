package ca.braladex.crm.ui.theme

import androidx.compose.runtime.Composable

/**
 * Call-site accessor for the design tokens, analogous to `MaterialTheme.colorScheme`.
 *
 * ```
 * AdTheme.colors.danger            // an extended status/secondary color
 * MaterialTheme.colorScheme.primary // standard roles via Material
 * ```
 */
object AdTheme {
    /** Tokens Material 3's color scheme has no slot for (see [AdExtendedColors]). */
    val colors: AdExtendedColors
        /**
         * Reads the nearest provided LocalAdColors, so it can only be read in composition and
         * recomposes readers when the value changes.
         */
        @Composable get() = LocalAdColors.current
}
