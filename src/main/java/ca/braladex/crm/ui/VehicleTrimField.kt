/*
 * Shows one block's trim as a PickerField. Its suggestions come from suggestionsFor using the
 * catalogue in LocalCatalogue rather than a constructor argument, and edits go out as "trim".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

internal class VehicleTrimField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // LocalCatalogue.current is read during composition, so the nearest provider decides which
        // suggestions appear.
        PickerField(label="Trim", value = block.trim, suggestions=suggestionsFor(field="trim", fields=block.fields, book=LocalCatalogue.current), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "trim", v)
        } }, applyOnBlur=false, placeholder=eg("Limited"), readOnly=false)
    }
}
