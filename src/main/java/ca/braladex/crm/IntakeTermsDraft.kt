package ca.braladex.crm

import kotlinx.serialization.Serializable

/**
 * The terms offers are invited against, as typed; all optional. Blank currency and priority stand
 * for the catalogue's defaults.
 */
@Serializable
data class IntakeTermsDraft(
    val targetPrice: String = "",
    val currency: String = "",
    val priority: String = "",
    /** The answer-by day as "yyyy-MM-dd", or blank for none. */
    val deadline: String = "",
    val destination: String = "",
    /** Countries to search in, separated by commas. */
    val searchCountries: String = "",
    val incoterms: String = "",
    val port: String = "",
    val notes: String = "",
) {
    /** A blank deadline is valid (the date is optional); a typed one must read as a day. */
    val deadlineValid: Boolean
        get() = deadline.isBlank() || dayOrNull(deadline) != null
}
