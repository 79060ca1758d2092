package ca.braladex.crm.ui

import ca.braladex.crm.data.PersonLoadDto
import ca.braladex.crm.data.StuckDto
import ca.braladex.crm.data.SummaryDto
import ca.braladex.crm.rowKey

/** One row of the flattened list: a heading, a stuck line, an empty-state note, the per-person load or the summary figures. */
internal sealed interface Entry {
    /**
     * Keys must be unique across the list.
     */
    val key: String

    data class Head(override val key: String, val title: String, val note: String,
                    val alarm: Boolean, val open: Boolean) : Entry
    data class Line(val row: StuckDto, val kind: Kind, val last: Boolean) : Entry {
        /**
         * The kind name is prefixed so the same stuck row listed under two kinds still gets two
         * distinct keys.
         */
        override val key = kind.name + "-" + rowKey(row)
    }
    /**
     * Nothing, People and Figures use fixed keys, so each may appear at most once in a list.
     */
    data class Nothing(val headline: String, val detail: String) : Entry { override val key = "nothing" }
    data class People(val people: List<PersonLoadDto>) : Entry { override val key = "by-person" }
    data class Figures(val summary: List<SummaryDto>) : Entry { override val key = "summary" }
}
