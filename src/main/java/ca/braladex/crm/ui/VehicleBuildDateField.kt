/*
 * Slot for one intake block's optional build date: a free-text field showing
 * `block.manufactureDate`, with each edit sent to `onField` as the block id, "manufactureDate" and
 * the new text.
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

/**
 * Build date the client asks for, free text sent under the key "manufactureDate".
 */
internal class VehicleBuildDateField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // `remember` keyed on `onField` and `block` rebuilds the callback only when either of them
        // changes.
        PickerField(label="Build date \u2014 optional", value = block.manufactureDate, suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "manufactureDate", v)
        } }, applyOnBlur=false, placeholder = eg("2026-03"), readOnly=false)
    }
}
