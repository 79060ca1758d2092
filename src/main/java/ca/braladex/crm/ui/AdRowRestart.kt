/*
 * Holds one AdRow call's arguments as fields and replays them through a no-argument composable
 * lambda. changed, changedMore and defaults are stored, but invoke does not pass them on.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Recomposes AdRow with the arguments it was last composed with.
class AdRowRestart(
    val title: String,
    val modifier: Modifier,
    val subtitle: String,
    val detail: String,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val selected: Boolean,
    val showChevron: Boolean,
    val showDivider: Boolean,
    val tint: Color,
    val trailing: @Composable RowScope.() -> Unit,
    val changed: Int,
    val changedMore: Int,
    val defaults: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arguments are passed by position, so their order must match AdRow's parameter order.
        AdRow(title, modifier, subtitle, detail, onClick, enabled, selected, showChevron, showDivider, tint, trailing)
    }
}
