package ca.braladex.crm

import kotlinx.serialization.Serializable

/** Draft of a stock entry; [ready] once both make and model are filled in. */
@Serializable
data class StockDraft(
    val make: String = "", val model: String = "", val year: String = "",
    val saving: Boolean = false, val error: String? = null) {
    /**
     * Year is not required; whitespace-only make or model does not count as filled in.
     */
    val ready get() = make.isNotBlank() && model.isNotBlank()
    /**
     * Built fresh on each read, keys fixed as make, model, year.
     */
    val fields get() = mapOf("make" to make, "model" to model, "year" to year)
}
