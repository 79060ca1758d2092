/*
 * Holds editor offers with loading and error flags for pricing.
 */
package ca.braladex.crm

import ca.braladex.crm.data.EditorOfferDto

/**
 * Defaults start loading with no offers and no error.
 */
data class PricingState(
    val offers: List<EditorOfferDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
