package ca.braladex.crm

import ca.braladex.crm.data.FailureReasonDto

/**
 * The transient state of the "why" sheet for a pending status change: enough to title the sheet,
 * record the change and name it to the user. Not persisted.
 */
data class ReasonDraft(
    val rowId: String,
    val entity: String,
    val entityId: String,
    val to: String,
    /** The entity's version at drafting time; null when there is none. */
    val expectedVersion: Int? = null,
    val title: String,
    val subject: String,
    val consequence: String,
    val question: String,
    /** Guidance for the reason field. */
    val hint: String,
    val confirmLabel: String,
    /** The fact shown alongside the question. */
    val fact: String,
    val reason: String = "",
    val codes: List<FailureReasonDto> = emptyList(),
    val code: String? = null,
    /** Whether the confirm is styled as a danger action. */
    val danger: Boolean = false,
    /** Text of the keep-it action. */
    val keepLabel: String = "Keep it",
) {
    /** Confirmable once a code is chosen ("other" also needs a reason), or, without codes, once a reason is written. */
    val ready: Boolean
        get() = if (codes.isEmpty()) reason.isNotBlank()
        else code != null && !(code == "other" && reason.isBlank())
}
