/*
 * Defines a fixed set of line icons, each holding one or more SVG path-data strings and a single
 * stroke width shared by all of that icon's paths. Coordinates stay between about 3 and 21, with
 * most shapes centred near 12,12.
 */
package ca.braladex.crm.ui

/**
 * Stroke defaults to 1.5f; MORE is the only entry that overrides it.
 */
enum class AdIcon(val paths: List<String>, val stroke: Float = 1.5f) {
    CHEVRON_RIGHT(listOf("M9 6l6 6-6 6")),
    CHEVRON_DOWN(listOf("M6 9l6 6 6-6")),
    CHEVRON_UP(listOf("M6 15l6-6 6 6")),
    BACK(listOf("M19 12H5", "M11 6l-6 6 6 6")),
    CLOSE(listOf("M6 6l12 12", "M18 6L6 18")),
    CALENDAR(listOf("M4 6h16v14H4z", "M4 10h16", "M8 3.5V7", "M16 3.5V7")),
    /**
     * The two arcs of radius 7 run from 11,4 to 11,18 and back, closing a circle centred at 11,11.
     * The second path is the handle, going from 20,20 to 16,16.
     */
    SEARCH(listOf("M11 4a7 7 0 100 14 7 7 0 000-14z", "M20 20l-4-4")),
    PLUS(listOf("M12 5v14", "M5 12h14")),
    CHECK(listOf("M5 12.5l4.5 4.5L19 7.5")),
    INBOX(listOf("M4 13l2.5-8h11L20 13v6H4z", "M4 13h5l1 2.5h4l1-2.5h5")),
    CAMERA(
        listOf(
            "M4 8h3.2l1.5-2.5h6.6L16.8 8H20v11H4z",
            "M12 10.5a3 3 0 100 6 3 3 0 000-6z",
        )
    ),
    BELL(listOf("M6 16.5V11a6 6 0 0112 0v5.5l1.5 2h-15z", "M10 21h4")),
    SWAP(listOf("M4 8h13", "M14 5l3 3-3 3", "M20 16H7", "M10 13l-3 3 3 3")),
    /**
     * The two arcs of radius 9 from 12,3 form a full circle centred at 12,12. ALERT and
     * CHECK_CIRCLE reuse this same outline.
     */
    BLOCK(listOf("M12 3a9 9 0 100 18 9 9 0 000-18z", "M5.7 5.7l12.6 12.6")),
    ALERT(
        listOf(
            "M12 3a9 9 0 100 18 9 9 0 000-18z",
            "M12 7.5V13",
            "M12 16.4v.1",
        )
    ),
    CHECK_CIRCLE(listOf("M12 3a9 9 0 100 18 9 9 0 000-18z", "M8 12.4l2.7 2.7L16 9.6")),
    NO_ADDRESS(
        listOf(
            "M12 21s-6-5.4-6-10.4a6 6 0 0110.6-3.9",
            "M18 10.6c0 5-6 10.4-6 10.4",
            "M4 4l16 16",
        )
    ),
    OFFLINE(
        listOf(
            "M4 4l16 16",
            "M8.6 16.4a5 5 0 016.8 0",
            "M5.3 12.9a9.6 9.6 0 013.4-2.2",
            "M12.6 9.5a9.6 9.6 0 016.1 3.4",
            "M12 20v.1",
        )
    ),
    SHARE(listOf("M21 3L3 10.2l7 3.2 3.2 7L21 3z", "M10 13.4l4.3-4.3")),
    FILE(listOf("M6 3h8l4 4v14H6z", "M14 3v4h4")),
    /**
     * Each path is a 0.01-long horizontal stroke, so each shows only as a dot, at x 5.5, 12 and
     * 18.5. The 2.4f stroke sets each dot's size.
     */
    MORE(
        listOf(
            "M5.5 12h.01",
            "M12 12h.01",
            "M18.5 12h.01",
        ),
        stroke = 2.4f
    ),
}
