/*
 * Shows the upper end of a year range for one block as a numeric PickerField without suggestions,
 * sending edits to onField under "yearTo".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

internal class VehicleYearToField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The placeholder tells the user this field is only needed when a range will do.
        PickerField(label="Year, up to", value=block.yearTo, suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "yearTo", v)
        } }, applyOnBlur=false, numeric=true, placeholder="if a range will do", readOnly=false)
    }
}
