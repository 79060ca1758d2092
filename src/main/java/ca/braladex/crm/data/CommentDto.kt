/*
 * Serializable comment record whose fields default to empty; backticks let the keyword when be a
 * field name.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentDto(
    val id: String = "",
    val author: String = "",
    val initial: String = "",
    val body: String = "",
    val `when`: String = ""
)
