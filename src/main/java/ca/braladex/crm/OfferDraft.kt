package ca.braladex.crm

import kotlinx.serialization.Serializable

/**
 * The detail draft for an offer: which offer/row it belongs to, the field
 * values being edited, and the [required] checklist with its progress.
 */
@Serializable
data class OfferDraft(
    val rowId: String,
    val offerId: String,
    val reference: String,
    val vehicle: String,
    val fields: Map<String, String> = emptyMap(),
    /** The version the next save expects, if known. */
    val expectedVersion: Int? = null,
    /** Required items as (key, label) pairs. */
    val required: List<Pair<String, String>> = emptyList(),
    /** Keys the server reported as missing; used as the checklist when
     *  [required] is empty. */
    val serverMissing: Set<String> = emptySet(),
    /** The server's own summary of missing items. */
    val serverSummary: String = "",
    val attempt: Int = 1,
    /** Last submit rejection message. */
    val rejectionReason: String? = null,
    val blocker: String? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    /** True while a submit is in flight. */
    val submitting: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    /** Whether any field was edited. */
    val touched: Boolean = false
) {
    /**
     * Without a [required] list, only server-reported keys are checked, and each one stays missing
     * only while its field is blank.
     */
    val missingKeys: Set<String>
        get() = if (required.isEmpty()) serverMissing.filterTo(mutableSetOf()) {
            fields[it].isNullOrBlank()
        }
        else required.mapNotNullTo(mutableSetOf()) { (k, _) ->
            // An attachment stays missing while the server still reports it;
            // a local form value does not satisfy it.
            val satisfied = if (k in ATTACHMENT_KEYS) k !in serverMissing else !fields[k].isNullOrBlank()
            if (satisfied) null else k
        }

    val total: Int
        get() = if (required.isEmpty()) serverMissing.size else required.size

    /**
     * For example, 5 required items with 2 missing gives 3.
     */
    val filled: Int
        get() = (total - missingKeys.size).coerceAtLeast(0)

    /**
     * Never true while [required] is empty, even when every server-reported key has a value.
     */
    val complete: Boolean
        get() = required.isNotEmpty() && missingKeys.isEmpty()

    /**
     * The still-missing items as one phrase, built from the labels in
     * [required], or from the server's keys while it is empty. The server summary is used only
     * while the server's missing set still matches the local one and the summary is not blank.
     */
    val missingSummary: String
        get() {
            // Labels keep the order of [required] (or of the server's keys), so the two lists
            // below can be compared directly.
            val labels = required.ifEmpty { serverMissing.map { it to it } }
            val live = labels.filter { it.first in missingKeys }.map { it.second }
            // Returns an empty string once nothing is missing, even if a server summary remains.
            if (live.isEmpty()) return ""
            val serverLive = labels.filter { it.first in serverMissing }.map { it.second }
            return when {
                // The server summary is used only when both lists hold the same labels in the same
                // order. Otherwise the phrase is rebuilt from the live labels.
                live == serverLive && serverSummary.isNotBlank() -> serverSummary
                else -> phrase(live)
            }
        }
}
