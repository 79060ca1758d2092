/*
 * Serializable document record where absent fields decode to null, or standing to "unknown".
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class NomineeDocumentDto(
    val kind: String? = null,
    val number: String? = null,
    val expiresAt: String? = null,
    val standing: String = "unknown",
    val note: String? = null
)
