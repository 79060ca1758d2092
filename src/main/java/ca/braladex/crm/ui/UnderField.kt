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
 * Traz o campo para a vista enquanto `showing` for verdadeiro. O pedido se repete a cada mudança
 * da altura do teclado (não só da visibilidade) e de `keys`, e espera um quadro antes de rolar.
 * Falhas do `bringIntoView()` são ignoradas.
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
