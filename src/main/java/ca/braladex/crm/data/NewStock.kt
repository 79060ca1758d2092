/*
 * Serializable make-and-model record whose year may be omitted from input and then stays null.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class NewStock(
    val make: String,
    val model: String,
    val year: Int? = null,
)
