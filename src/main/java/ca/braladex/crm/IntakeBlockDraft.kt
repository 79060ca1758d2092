package ca.braladex.crm

import kotlinx.serialization.Serializable

/**
 * One vehicle block of the intake form, saved with the draft. Every field is the text as typed, so
 * a half-typed year survives a restart; [count] is how many identical positions the block makes.
 */
@Serializable
data class IntakeBlockDraft(
    val id: Int,
    val count: Int = 1,
    val vehicleClass: String = "",
    val make: String = "",
    val model: String = "",
    val year: String = "",
    val yearTo: String = "",
    val trim: String = "",
    val exteriorColor: String = "",
    val interiorColor: String = "",
    val options: String = "",
    val manufactureDate: String = "",
) {
    /**
     * The block's answers keyed as the catalogue suggestions read them, so the model list follows
     * the make and the makes follow the vehicle class.
     */
    val fields: Map<String, String>
        get() = mapOf(
            "vehicleClass" to vehicleClass,
            "make" to make,
            "model" to model,
            "year" to year,
            "yearTo" to yearTo,
            "trim" to trim,
            "exteriorColor" to exteriorColor,
            "interiorColor" to interiorColor,
            "options" to options,
            "manufactureDate" to manufactureDate,
        )
}
