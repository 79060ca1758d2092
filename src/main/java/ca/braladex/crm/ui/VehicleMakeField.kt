package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft
import ca.braladex.crm.data.CatalogueDto

/**
 * Composable slot for the make picker of one intake block; field updates go to onField as (block
 * id, field key, new value).
 */
internal class VehicleMakeField(
    private val block: IntakeBlockDraft,
    private val book: CatalogueDto?,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    /**
     * Once a make is set, applyOnBlur turns off, so leaving the field never swaps a chosen make
     * for a suggestion.
     */
    @Composable
    override fun invoke() {
        // While the make is blank, leaving the field takes the top suggestion, as the model does.
        PickerField(label="Make", value=block.make, suggestions=suggestionsFor(field="make", fields=block.fields, book=book), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "make", v)
        } }, applyOnBlur=block.make.isBlank(), placeholder=eg("Toyota"), readOnly=false)
    }
}
