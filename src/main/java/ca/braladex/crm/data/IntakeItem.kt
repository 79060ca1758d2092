/*
 * Holds one intake entry: make and model are required, quantity defaults to one, and every other
 * field defaults to null.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * During kotlinx.serialization decoding, input may omit any field that has a default; only make
 * and model must be present.
 */
@Serializable
data class IntakeItem(
    val make: String,
    val model: String,
    val quantity: Int = 1,
    val year: Int? = null,
    val yearTo: Int? = null,
    val trim: String? = null,
    val vehicleClass: String? = null,
    val exteriorColor: String? = null,
    val interiorColor: String? = null,
    val options: String? = null,
    val manufactureDate: String? = null,
)
