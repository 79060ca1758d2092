package ca.braladex.crm

/**
 * The filter tabs on the Deals pane; [asks] is the scope value each tab requests.
 * The Failed tab asks for all deals.
 */
enum class DealsScope(val asks: String) {
    OPEN("open"),
    ALL("all"),
    /**
     * Requests the same scope as ALL, so the two tabs differ only as enum values, not in what they
     * ask for.
     */
    FAILED("all"),
}
