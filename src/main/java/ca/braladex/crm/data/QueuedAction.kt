package ca.braladex.crm.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One change made on the phone, kept in [ActionQueue] until [Sync] delivers it. The id doubles
 * as the Idempotency-Key, so a resend is recognised by the server. [fact] is the line the
 * screens show for it; [failure] is the server's reason once it refused the action.
 */
@Serializable
data class QueuedAction(
    val id: String,
    val kind: Kind,
    /** The list row it belongs to, e.g. "deal:42". */
    val rowId: String = "",
    val taskId: String? = null,
    val offerId: String? = null,
    val entity: String = "",
    val entityId: String = "",
    val to: String = "",
    val note: String = "",
    val reasonCode: String = "",
    val expectedVersion: Int? = null,
    val assigneeId: String = "",
    val fields: JsonObject? = null,
    /** Paths of photos or pages on disk, uploaded before the action itself. */
    val photos: List<String> = emptyList(),
    val address: String = "",
    val fileKind: String = "",
    val fact: String = "",
    val sent: Boolean = false,
    val failure: String? = null,
) {
    /**
     * kotlinx encodes Kind by constant name, so renaming a constant makes stored actions with the
     * old name fail to decode.
     */
    enum class Kind { FACT, TRANSITION, COMMENT, CONTACT_NOTE, REMIND, DELIVERY, ATTACH }
}
