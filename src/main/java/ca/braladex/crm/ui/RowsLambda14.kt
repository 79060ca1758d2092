package ca.braladex.crm.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

// Recomposition callback that re-invokes the row composable with its captured arguments.
class RowsLambda14(
    val title: String,
    val modifier: Modifier,
    val subtitle: String,
    val leading: Function2<*, *, *>,
    val trailing: Function2<*, *, *>,
    val annotatedText: AnnotatedString,
    val badge: Function2<*, *, *>,
    val actions: Function3<*, *, *, *>,
    val enabled: Boolean,
    val selected: Boolean,
    val onClick: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Carries two changed masks because the row has more parameters than one Int of change bits
     * covers.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        // Argument order must match the target's parameters; the untyped function fields let a
        // swapped pair compile.
        return `rowsContent$lambda$1$0`(
            title, modifier, subtitle, leading, trailing, annotatedText, badge, actions, enabled, selected,
            onClick, changed, changed1, defaults, composer, flags
        )
    }
}
