/*
 * Shows one intake block's interior colour as a free-text PickerField with no suggestions, sending
 * edits to onField keyed by the block id and "interiorColor".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

internal class VehicleInteriorColourField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The lambda is remembered per onField and block, so recomposition reuses it instead of
        // passing a new one.
        PickerField(label="Interior colour", value = block.interiorColor, suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "interiorColor", v)
        } }, applyOnBlur=false, readOnly=false)
    }
}
