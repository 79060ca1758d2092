package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** What stops a transition; the message may start with a count, e.g. "3 photos required". */
@Serializable
data class BlockerDto(val key: String = "", val message: String = "")
