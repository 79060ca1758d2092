package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

/**
 * How many identical cars the block asks for; each becomes its own position.
 */
internal class VehicleCountField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    /**
     * The count is drawn with toString, so zero shows as "0", never blank. Turning typed text back
     * into a number is left to onField.
     */
    @Composable
    override fun invoke() {
        // Sent under the key "count" as typed; the draft keeps it as a number.
        PickerField(label="How many", value=block.count.toString(), suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "count", v)
        } }, applyOnBlur=false, numeric=true, readOnly=false)
    }
}
