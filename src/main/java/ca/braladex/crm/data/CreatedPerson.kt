/*
 * Holds a single id that kotlinx serialization requires, since the field has no default.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable data class CreatedPerson(val id: String)
