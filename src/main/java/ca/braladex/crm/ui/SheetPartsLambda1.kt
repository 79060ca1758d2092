package ca.braladex.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

/** Restart block of a sheet composable: replays it with the captured arguments on recomposition. */
class SheetPartsLambda1(
    val title: String,
    val onDismiss: () -> Unit,
    val modifier: Modifier,
    val text: AnnotatedString,
    val sheetState: SheetState,
    val enabled: Boolean,
    val label: String,
    val content: @Composable ColumnScope.() -> Unit,
    val changedFlags: Int,
    val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The force value is handed on unchanged, so the replay sees the same changed and default
     * masks as the first call.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Every captured argument is passed back in its original order; reordering them here would
        // bind values to the wrong parameters.
        return restartSheet(
            title, onDismiss, modifier, text, sheetState, enabled, label, content, changedFlags, defaultMask,
            composer, force,
        )
    }
}
