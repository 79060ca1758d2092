package ca.braladex.crm.ui

import androidx.compose.runtime.Composable

/**
 * The remove action in a vehicle block's header; only blocks that are not the last one get it.
 */
internal class VehicleBlockRemoveButton(
    private val onRemove: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tap goes straight to onRemove, with no confirmation step here.
        AdButton(label = "Remove", onClick = onRemove, level = ButtonLevel.QUIET)
    }
}
