package ca.braladex.crm.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Fixed dp sizes for components, shapes and the scaffold. Reference these
 * instead of writing a bare `<n>.dp` literal.
 */
object AdDimens {
    // Interaction & content
    val touchTarget = 48.dp      // min tap target
    /**
     * Also the default inset for list rows and dividers so content lines up across screens.
     */
    val gutter = 16.dp           // screen horizontal padding
    val hairline = 1.dp          // hairline border / divider

    // Buttons / fields / rows
    val buttonHeight = 40.dp
    val fieldHeight = 48.dp
    /**
     * Row minimum, not a fixed height, so multi-line rows can grow.
     */
    val rowMinHeight = 64.dp

    // Components
    val brandMark = 32.dp
    val chipHeight = 24.dp
    val groupHeader = 40.dp
    val navIndicatorWidth = 56.dp
    val navIndicatorHeight = 32.dp

    // Scaffold
    val topBar = 64.dp
    /**
     * Thicker than progressBar so a full-screen load reads differently from inline progress.
     */
    val loadBar = 6.dp
    val progressBar = 2.dp
}
