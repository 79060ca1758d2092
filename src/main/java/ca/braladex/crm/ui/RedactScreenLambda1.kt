package ca.braladex.crm.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import ca.braladex.crm.RedactDraft

// Recomposition callback that re-invokes the redact screen with its captured arguments.
class RedactScreenLambda1(
    val draft: RedactDraft,
    val bitmap: ImageBitmap,
    val content: Function4<*, *, *, *, *>,
    val onBack: Function0<*>,
    val onChange: Function1<*, *>,
    val onSelect: Function1<*, *>,
    val onConfirm: Function0<*>,
    val onCancel: Function0<*>,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards every captured argument plus the current composer and flags, so a restarted
     * recomposition sees the same inputs as the first call.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        // Argument order must match the target function's parameter list exactly; the captured
        // values are untyped, so a swap is not caught at compile time.
        return `redactScreenContent$lambda$0`(
            draft, bitmap, content, onBack, onChange, onSelect, onConfirm, onCancel, modifier, changed,
            defaults, composer, flags
        )
    }
}
