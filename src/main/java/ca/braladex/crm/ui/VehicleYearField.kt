/*
 * Shows one block's year as a numeric PickerField, suggesting values from suggestionsFor with the
 * LocalCatalogue catalogue and sending edits to onField under "year".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft

internal class VehicleYearField(
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The same "year" key goes both to suggestionsFor and to onField.
        PickerField(label="Year", value = block.year, suggestions=suggestionsFor(field="year", fields=block.fields, book=LocalCatalogue.current), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "year", v)
        } }, applyOnBlur=false, numeric=true, placeholder = eg("2026"), readOnly=false)
    }
}
