package ca.braladex.crm

import ca.braladex.crm.data.EditorOfferDto

/** Offers split into those still waiting to go (state "priced") and those waiting for an answer. */
data class ToSendState(
    val offers: List<EditorOfferDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val naming: Map<String, String> = emptyMap(),
    /** Offer currently being prepared, if any. */
    val preparing: String? = null) {
    /**
     * Counts only the exact state "priced"; any other state, including null, counts toward waiting
     * for an answer.
     */
    val waitingToGo get() = offers.count { it.state == "priced" }
    /**
     * Derived by subtraction, so with 5 offers and 2 priced this gives 3.
     */
    val waitingForAnswer get() = offers.size - waitingToGo
}
