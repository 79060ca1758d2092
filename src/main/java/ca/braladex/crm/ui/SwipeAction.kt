package ca.braladex.crm.ui

/** The actions a row swipe can trigger, each with its label. */
enum class SwipeAction(val label: String) {
    /**
     * Declaration order sets each entry's ordinal and entries order.
     */
    DONE("Done"),
    REMIND("Remind"),
}
