/*
 * Draws one lazy-list row holding a full-width secondary button. A tap only calls onAddBlock, so
 * the caller is what adds the new vehicle block to the draft and to the list.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Adds another vehicle block, for a request that asks for different cars.
 */
internal class IntakeAddVehicleItem(
    private val onAddBlock: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        FormRow {
            AdButton(
                label = "Add another vehicle",
                onClick = onAddBlock,
                level = ButtonLevel.SECONDARY,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
