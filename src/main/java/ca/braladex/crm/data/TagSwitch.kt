/*
 * Serializable wrapper around a single Boolean named on.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

@Serializable data class TagSwitch(val on: Boolean)
