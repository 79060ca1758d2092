/*
 * Serializable wrapper that nests one required NomineeCardDto under the key nominee.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class NomineeCardResponse(
    val nominee: NomineeCardDto,
)
