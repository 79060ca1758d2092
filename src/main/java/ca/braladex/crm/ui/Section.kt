/*
 * Lists the app's sections, each with a key, a display label, the permission strings that unlock
 * it, an optional tab number and icon path data; allowed() checks a user's permission set against
 * a section's needs.
 */
package ca.braladex.crm.ui

/**
 * Most sections have a null tab, while TODAY, APPROVALS, CONTROL and DEALS take 1, 2, 3 and 4,
 * each number used once.
 */
enum class Section(
    val key: String,
    val label: String,
    val needs: List<String>,
    val tab: Int?,
    val icon: List<String>,
) {
    TODAY("today", "Today", listOf("screen.today"), 1,
        listOf("M5 4.5h14v15H5z", "M8.5 11.6l2.4 2.4 4.6-5.2")),
    APPROVALS("approvals", "Approvals", listOf("screen.approvals"), 2,
        listOf("M4 5h16v14H4z", "M8.5 12.2l2.6 2.6L16 9.5")),
    PRICING("pricing", "Offer editor", listOf("offer.price"), null,
        listOf("M11.6 3H5a2 2 0 00-2 2v6.6a2 2 0 00.6 1.4l7.4 7.4a2 2 0 002.8 0l6.6-6.6a2 2 0 000-2.8L13 3.6a2 2 0 00-1.4-.6z",
               "M7.6 7.6h.01")),
    TO_SEND("to-send", "Ready to send", listOf("offer.send"), null,
        listOf("M21.5 2.5L2.5 9.8l7.2 3.3 3.3 7.2 8.5-17.8z",
               "M9.7 13.1l4.3-4.3")),
    /**
     * Either screen.requests or request.create alone is enough to allow this section.
     */
    REQUESTS("requests", "Requests", listOf("screen.requests", "request.create"), null,
        listOf("M6 3h12v18H6z", "M9.5 8.5h5", "M9.5 13h3")),
    DEALS("deals", "Deals", listOf("screen.deals"), 4,
        listOf("M3 7.5l9-4.5 9 4.5v9l-9 4.5-9-4.5z", "M3 7.5l9 4.5 9-4.5", "M12 12v9")),
    CLIENTS("clients", "Clients", listOf("screen.clients"), null,
        listOf("M4 20c0-3.3 3.6-5 8-5s8 1.7 8 5", "M12 4a4 4 0 100 8 4 4 0 000-8")),
    DEALERS("dealers", "Dealers", listOf("screen.dealers"), null,
        listOf("M3 20h18", "M5 20V9l7-5 7 5v11", "M9.5 20v-6h5v6")),
    NOMINEES("nominees", "Nominees", listOf("screen.nominees"), null,
        listOf("M3 6.5h18v11H3z", "M7 10.5a1.6 1.6 0 100 3.2 1.6 1.6 0 000-3.2", "M12.5 11h5", "M12.5 14h3")),
    CONTROL("control", "Control", listOf("screen.control"), 3,
        listOf("M4.5 19.5V13", "M10 19.5V6", "M15.5 19.5v-4", "M21 19.5V9")),
    ADMIN("admin", "People", listOf("admin.people"), null,
        listOf("M4 20c0-3.3 3.6-5 8-5s8 1.7 8 5", "M12 4a4 4 0 100 8 4 4 0 000-8", "M19 8l2 2 3-3")),
    ;

    /**
     * True if at least one needed permission is in the set, so a set holding only offer.send
     * allows TO_SEND but not PRICING; an empty needs list would never be allowed.
     */
    fun allowed(permissions: Set<String>): Boolean = needs.any { it in permissions }
}
