package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The deal's stages as a row of bars, one mark per stage in list order.
 *
 * A passed mark uses onSurface, the current one primary, an ahead one outline and a skipped one
 * outlineVariant. Passed and current marks stand 4dp tall, the others 2dp, aligned to the bottom.
 */
@Composable
fun StageBars(states: List<StageState>, modifier: Modifier = Modifier, gap: Dp = 4.dp) {
    // The row is fixed at 4dp, the tallest mark, so bottom alignment leaves 2dp marks sitting on
    // the same baseline.
    Row(
        modifier.fillMaxWidth().height(4.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each mark takes weight 1, so with n states every bar gets an equal share of the width
        // less (n - 1) gaps; an empty list draws nothing.
        states.forEach { state ->
            val colour = when (state) {
                StageState.PASSED -> MaterialTheme.colorScheme.onSurface
                StageState.CURRENT -> MaterialTheme.colorScheme.primary
                StageState.AHEAD -> MaterialTheme.colorScheme.outline
                StageState.SKIPPED -> MaterialTheme.colorScheme.outlineVariant
            }
            // Only passed and current marks rise to the full 4dp.
            val lift = if (state == StageState.PASSED || state == StageState.CURRENT) 4.dp else 2.dp
            Box(Modifier.weight(1f).height(lift).background(colour))
        }
    }
}
