package ca.braladex.crm.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Type styles Material's scale has no slot for, read as `AdTheme.type`. */
object AdType {
    /** Upper-case flags above a title ("ATTEMPT 2 · AFTER ..."): smaller than labelSmall, spaced out. */
    val micro = TextStyle(fontSize = 10.sp, lineHeight = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
}
