/*
 * Immutable display state for one offer card, which starts out loading with no data or error.
 */
package ca.braladex.crm

import ca.braladex.crm.data.OfferDto

data class OfferCardState(
    val offerId: String,
    val reference: String = "",
    val vehicle: String = "",
    val card: OfferDto? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val fetching: String? = null,
)
