/*
 * Defines the raw colors as private light and dark constants and builds four public sets from
 * them: one Material 3 color scheme and one AdExtendedColors token set for each mode. The schemes
 * back MaterialTheme roles. The extended sets back AdTheme.colors through LocalAdColors, which
 * defaults to AdExtendedLight. Several constants feed more than one role or token, so editing one
 * value changes every place that names it.
 */
package ca.braladex.crm.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Light palette of opaque ARGB values, all private, so other code reaches them only through the
 * four sets below.
 */
private val PageLight = Color(0xFFF3F4F6)
private val RaisedLight = Color(0xFFFFFFFF)
private val NeutralLight = Color(0xFFE5E5E5)
private val InkLight = Color(0xFF252525)
private val PressedLight = Color(0xFFECEEF1)
private val TextSecondaryLight = Color(0xFF56575A)
private val TextTertiaryLight = Color(0xFF66676A)
private val OutlineLight = Color(0xFF86878A)
private val HairlineLight = Color(0xFFC9CACC)
private val NavyLight = Color(0xFF1B366F)
private val ActiveFillLight = Color(0xFFEEF1F8)
private val LateTextLight = Color(0xFF8A2320)
private val LateFillLight = Color(0xFFF6E5E4)
private val WaitTextLight = Color(0xFF7A5310)
private val WaitFillLight = Color(0xFFF6EFE1)
private val DoneLight = Color(0xFF1F5C3D)
private val DoneFillLight = Color(0xFFE4EFE8)
/**
 * The dark scheme uses three navy entries, for primary, the secondary container fill and that
 * container's foreground, where the light scheme uses NavyLight for both primary and the
 * container.
 */
private val PageDark = Color(0xFF141414)
private val RaisedDark = Color(0xFF1E1E1E)
private val NeutralDark = Color(0xFF2A2B2C)
private val InkDark = Color(0xFFEDEDED)
private val PressedDark = Color(0xFF262728)
private val TextSecondaryDark = Color(0xFFB4B6B9)
private val TextTertiaryDark = Color(0xFF9A9C9F)
private val OutlineDark = Color(0xFF74767A)
private val HairlineDark = Color(0xFF3A3B3D)
private val ActiveFillDark = Color(0xFF1C2A47)
private val NavyDark = Color(0xFF6F9AE8)
private val NavyFillDark = Color(0xFF243C6E)
private val NavyOnFillDark = Color(0xFFC9D9F5)
private val LateTextDark = Color(0xFFF0A9A5)
private val LateFillDark = Color(0xFF3A1D1B)
private val WaitTextDark = Color(0xFFE8C98A)
private val WaitFillDark = Color(0xFF38301C)
private val DoneDark = Color(0xFF8FD6AE)
private val DoneFillDark = Color(0xFF1B3327)
/**
 * Both schemes use this as their scrim. The leading 0x6B byte is alpha, so it is a partly
 * transparent wash with the same RGB as InkLight in either mode.
 */
private val ScrimSheet = Color(0x6B252525)
/**
 * Passed as surfaceTint so that Material 3 draws no tint over surfaces with tonal elevation.
 */
private val NoTint = Color.Transparent

/**
 * Roles not named here, such as secondary and tertiary, keep the library defaults from
 * lightColorScheme. The error color uses LateTextLight, the same constant as
 * AdExtendedLight.danger.
 */
val AdLightColorScheme: ColorScheme = lightColorScheme(
    // primary: the accent/navy + filled primary buttons.
    primary = NavyLight, onPrimary = RaisedLight,
    // secondary container: navy fill + its foreground.
    secondaryContainer = NavyLight, onSecondaryContainer = RaisedLight,
    // surfaces & on-surface
    background = PageLight, onBackground = InkLight,
    surface = PageLight, onSurface = InkLight,
    onSurfaceVariant = TextTertiaryLight,
    surfaceTint = NoTint,
    // inverse
    inverseSurface = InkLight, inverseOnSurface = RaisedLight,
    // error: late red + destructive actions.
    error = LateTextLight, onError = RaisedLight,
    errorContainer = LateFillLight, onErrorContainer = LateTextLight,
    // outline & scrim
    outline = OutlineLight, outlineVariant = HairlineLight,
    scrim = ScrimSheet,
    // depth & structure
    surfaceContainer = PressedLight,
    surfaceContainerHighest = NeutralLight,
    surfaceContainerLowest = RaisedLight,
)

/**
 * Sets the same roles as the light scheme. Here onPrimary, onError and inverseOnSurface use
 * PageDark instead of a white, so content on the bright navy and late red is dark.
 */
val AdDarkColorScheme: ColorScheme = darkColorScheme(
    // primary: the accent/navy + filled primary buttons.
    primary = NavyDark, onPrimary = PageDark,
    // secondary container: navy fill + its foreground.
    secondaryContainer = NavyFillDark, onSecondaryContainer = NavyOnFillDark,
    // surfaces & on-surface
    background = PageDark, onBackground = InkDark,
    surface = PageDark, onSurface = InkDark,
    onSurfaceVariant = TextTertiaryDark,
    surfaceTint = NoTint,
    // inverse
    inverseSurface = InkDark, inverseOnSurface = PageDark,
    // error: late red + destructive actions.
    error = LateTextDark, onError = PageDark,
    errorContainer = LateFillDark, onErrorContainer = LateTextDark,
    // outline & scrim
    outline = OutlineDark, outlineVariant = HairlineDark,
    scrim = ScrimSheet,
    // depth & structure
    surfaceContainer = PressedDark,
    surfaceContainerHighest = NeutralDark,
    surfaceContainerLowest = RaisedDark,
)

/**
 * In this set, disabledContent and textTertiary share one constant, and activeContainer and tintBg
 * share another, so giving either token of a pair its own color needs a new constant.
 */
val AdExtendedLight = AdExtendedColors(
    textSecondary   = TextSecondaryLight,
    outlineStrong   = InkLight,
    danger          = LateTextLight,
    activeContainer = ActiveFillLight,
    warning         = WaitTextLight,
    warningContainer= WaitFillLight,
    success         = DoneLight,
    successContainer= DoneFillLight,
    disabledContent = TextTertiaryLight,
    textTertiary    = TextTertiaryLight,
    fillSecondary   = NeutralLight,
    fillTertiary    = PressedLight,
    tintBg          = ActiveFillLight,
)

/**
 * Must give every field, since AdExtendedColors has no defaults. Here outlineStrong reuses
 * InkDark, the same color as onSurface text.
 */
val AdExtendedDark = AdExtendedColors(
    textSecondary   = TextSecondaryDark,
    outlineStrong   = InkDark,
    danger          = LateTextDark,
    activeContainer = ActiveFillDark,
    warning         = WaitTextDark,
    warningContainer= WaitFillDark,
    success         = DoneDark,
    successContainer= DoneFillDark,
    disabledContent = TextTertiaryDark,
    textTertiary    = TextTertiaryDark,
    fillSecondary   = NeutralDark,
    fillTertiary    = PressedDark,
    tintBg          = ActiveFillDark,
)
