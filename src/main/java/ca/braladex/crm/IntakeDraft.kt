/*
 * Holds serializable client intake form state with contact fields, blocks, terms and save, error
 * and completion flags, plus derived totals and a readiness check.
 */
package ca.braladex.crm

import kotlinx.serialization.Serializable

/**
 * nextBlock defaults to 2 because the default blocks list already holds id 1.
 */
@Serializable
data class IntakeDraft(
    val clientId: String? = null,
    val clientName: String = "",
    val clientPhone: String = "",
    val clientEmail: String = "",
    val blocks: List<IntakeBlockDraft> = listOf(IntakeBlockDraft(id = 1)),
    val terms: IntakeTermsDraft = IntakeTermsDraft(),
    val nextBlock: Int = 2,
    val saving: Boolean = false,
    val error: String? = null,
    val unsent: Boolean = false,
    val done: IntakeDoneDraft? = null,
) {
    /**
     * Sums the count of each block, so counts 2 and 3 give 5.
     */
    val positions: Int get() = blocks.sumOf { it.count }
    val named: String get() = clientName.trim()
    /**
     * An empty blocks list still passes the make and model check, since all is true on empty.
     */
    val ready: Boolean
        get() = named.isNotEmpty() && terms.deadlineValid &&
            blocks.all { it.make.isNotBlank() && it.model.isNotBlank() }
}
