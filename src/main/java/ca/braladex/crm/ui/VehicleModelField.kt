/*
 * Shows one intake block's model as a PickerField whose suggestions come from suggestionsFor, over
 * the block's fields and the given catalogue, and sends edits to onField as "model".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft
import ca.braladex.crm.data.CatalogueDto

internal class VehicleModelField(
    private val block: IntakeBlockDraft,
    private val book: CatalogueDto?,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // applyOnBlur is on only while model is blank, and a blank make swaps the placeholder for
        // a prompt to pick one first.
        PickerField(label="Model", value=block.model, suggestions=suggestionsFor(field="model", fields=block.fields, book=book), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "model", v)
        } }, applyOnBlur=block.model.isBlank(), placeholder=if (block.make.isBlank()) "Pick a make first" else null, readOnly=false)
    }
}
