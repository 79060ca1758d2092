package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * A vehicle-kind descriptor with its checklist catalogues. Only [key] and
 * [label] are required; everything else defaults so the shape loads on a
 * partial payload.
 */
@Serializable
data class VehicleKindDto(
    val key: String,
    val label: String,
    /** Odometer kind; defaults to `"mileage"`. */
    val odometer: String = "mileage",
    /** Does the inspection report a vehicle interior? */
    val interior: Boolean = true,
    /** Identifier label for the serial field, e.g. `"VIN"`. */
    val serialLabel: String = "VIN",
    /** Label for the colour field. */
    val colourLabel: String = "Exterior colour",
    /** Required catalogue items. */
    val required: List<CatalogueItemDto> = emptyList(),
    /** Optional extra catalogue items. */
    val extras: List<CatalogueItemDto> = emptyList(),
)
