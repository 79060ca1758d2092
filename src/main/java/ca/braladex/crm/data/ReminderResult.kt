package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** When the reminder went out, so the row can say it was reminded. */
@Serializable
data class ReminderResult(val remindedAt: String = "")
