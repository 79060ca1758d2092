package ca.braladex.crm.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The extended tokens in effect; the app's root provides the dark set in dark mode. Defaults to
 * the light set so a preview or test without a provider still draws in the palette.
 */
val LocalAdColors = staticCompositionLocalOf { AdExtendedLight }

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

    /** Type styles Material's typography has no slot for (see [AdType]). */
    val type: AdType get() = AdType
}
