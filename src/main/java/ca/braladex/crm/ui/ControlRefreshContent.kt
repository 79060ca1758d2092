/*
 * Acts as a composable lambda over BoxScope, so the caller can hand an instance straight to a
 * box-style slot. The scope argument is never read. The output depends only on whether control and
 * loading are set. Tapping a row in the list writes that row into the shared opened state, which
 * the caller can observe.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ca.braladex.crm.data.ControlDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.StuckDto
import ca.braladex.crm.ui.theme.AdDimens

// Pull-to-refresh content: skeleton rows on first load, an empty state when nothing came back,
// otherwise the control list.
internal class ControlRefreshContent(
    private val control: ControlDto?,
    private val loading: Boolean,
    private val hidden: Set<String>,
    private val facts: Map<String, String>,
    private val queued: List<QueuedAction>,
    private val onRemind: (StuckDto) -> Unit,
    private val onAssign: (StuckDto) -> Unit,
    private val opened: MutableState<StuckDto?>,
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        // The skeleton shows only before any data exists. During a refresh with an earlier control
        // still present, the list stays visible instead.
        if (control == null && loading) {
            Column(Modifier.fillMaxSize()) {
                RowSkeleton(listOf(0.5f, 0.3f, 0.7f))
                Spacer(Modifier.height(AdDimens.hairline))
                RowSkeleton(listOf(0.6f, 0.28f, 0.75f))
            }
        } else if (control == null) {
            // Reached when loading is false and no control arrived, for example after a failed
            // first fetch.
            EmptyState("Nothing to show yet", "Pull down to try again.")
        } else {
            // The remembered open callback keeps one instance across recompositions. Because of
            // that, it stays bound to the opened state captured on first composition.
            ControlList(
                control,
                hidden,
                facts,
                queued,
                onRemind,
                onAssign,
                remember { { it: StuckDto -> opened.value = it } },
            )
        }
    }
}
