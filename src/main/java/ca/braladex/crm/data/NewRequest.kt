package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * A new request intake: the client, the requested items and optional sourcing terms.
 */
@Serializable
data class NewRequest(
    val client: IntakeClient,
    val items: List<IntakeItem>,
    val targetPrice: Double? = null,
    val targetCurrency: String? = null,
    val destinationCountry: String? = null,
    val searchCountries: List<String> = emptyList(),
    val incoterms: String? = null,
    val destinationPort: String? = null,
    val deadline: String? = null,
    val priority: String? = null,
    val notes: String? = null,
)
