package ca.braladex.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeBlockDraft
import ca.braladex.crm.data.CatalogueDto
import ca.braladex.crm.data.CatalogueItemDto

/**
 * Vehicle class slot of one intake block, picked from the catalogue's kinds; the kind decides the
 * colour labels and whether an interior is asked for.
 */
internal class VehicleKindField(
    private val book: CatalogueDto?,
    private val block: IntakeBlockDraft,
    private val onField: (Int, String, String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null catalogue and a catalogue with no kinds both fall through to the typed field
        // below.
        val kinds = book?.kinds.orEmpty()
        // Without a catalogue there are no kinds to choose from, so the class is typed instead.
        if (kinds.isEmpty()) {
            PickerField(label="Kind", value=block.vehicleClass, suggestions=emptyList(), onValueChange=remember(onField, block) { { v: String ->
                onField(block.id, "vehicleClass", v)
            } }, applyOnBlur=false, readOnly=false)
        } else {
            // Each kind becomes a CatalogueItemDto of its key and label. Both branches read and
            // write the same "vehicleClass" value, so a typed class is still held if kinds later
            // appear.
            ChoiceField(
                label = "Kind",
                options = kinds.map { CatalogueItemDto(it.key, it.label) },
                chosen = block.vehicleClass,
                onPick = remember(onField, block) { { v: String -> onField(block.id, "vehicleClass", v) } },
                padded = false,
            )
        }
    }
}
