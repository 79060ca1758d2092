/*
 * Carries one required body string, written under the JSON key "body".
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class NewComment(val body: String)
