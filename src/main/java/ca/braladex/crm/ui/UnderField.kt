package ca.braladex.crm.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

/**
 * Brings the field into view while `showing` is true. The request repeats on every change of the
 * keyboard's height (not only its visibility) and of `keys`, and waits one frame before scrolling.
 * Failures of `bringIntoView()` are ignored.
 */
@Composable
fun revealUnderField(showing: Boolean, vararg keys: Any?): Modifier {
    val requester = remember { BringIntoViewRequester() }
    // Reading the pixel height here recomposes on every keyboard resize, which relaunches the
    // effect below.
    val imeHeight = WindowInsets.ime.getBottom(LocalDensity.current)
    LaunchedEffect(showing, imeHeight, *keys) {
        if (!showing) return@LaunchedEffect
        // Waits one frame so the new inset is laid out before scrolling; otherwise the field may
        // still be covered.
        withFrameNanos { }
        runCatching { requester.bringIntoView() }
    }
    return Modifier.bringIntoViewRequester(requester)
}
