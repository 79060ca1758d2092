/*
 * Immutable record of a queued DONE or REMIND action on an entity.
 */
package ca.braladex.crm

import java.util.UUID

data class PendingAction(
    val rowId: String,
    val kind: Kind,
    val message: String,
    val entity: String,
    val entityId: String,
    val title: String = "",
    val vehicle: String = "",
    val idempotencyKey: String = UUID.randomUUID().toString(),
) {
    enum class Kind {DONE, REMIND}
}
