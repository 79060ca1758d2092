package ca.braladex.crm

import kotlinx.serialization.Serializable

/**
 * One photo: where it lives and when it was taken.
 */
@Serializable
data class PhotoShot(val path: String, val at: String)
