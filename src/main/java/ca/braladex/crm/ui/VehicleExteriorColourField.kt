/*
 * Shows one intake block's exterior colour as a free-text PickerField with no suggestions,
 * reporting each edit through onField with the block id and "exteriorColor".
 */
package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft
import ca.braladex.crm.data.VehicleKindDto

internal class VehicleExteriorColourField(
    private val shape: VehicleKindDto?,
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label falls back to the fixed text when shape?.colourLabel is null, and remember
        // keeps one callback instance until onField or block changes.
        PickerField(label=shape?.colourLabel ?: "Exterior colour", value = block.exteriorColor, suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
            onField(block.id, "exteriorColor", v)
        } }, applyOnBlur=false, hint="Tells two identical cars of one order apart", readOnly=false)
    }
}
