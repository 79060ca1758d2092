/*
 * Shows the options the client asks for as a multiline free-text PickerField for one block,
 * passing each edit to onField under "options".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

internal class VehicleOptionsField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No suggestions are offered, and the placeholder is built by eg from a sample list.
        PickerField(label="Options the client asks for", value = block.options, suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "options", v)
        } }, applyOnBlur=false, multiline=true, placeholder = eg("Towing package, third row, cooled seats"), readOnly=false)
    }
}
