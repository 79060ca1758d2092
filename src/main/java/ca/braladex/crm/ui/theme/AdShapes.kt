package ca.braladex.crm.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Shapes beyond the square default; most surfaces stay sharp-cornered. */
object AdShapes {
    /** Slightly eased corners for media tiles, so a thumbnail reads as a picture, not a panel. */
    val soft: Shape = RoundedCornerShape(4.dp)
}
