package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Names the record whose owner is to be nudged. */
@Serializable
data class ReminderRequest(val entity: String, val entityId: String)
