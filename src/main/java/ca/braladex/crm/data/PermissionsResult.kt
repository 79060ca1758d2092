package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** A set of permissions tied to an id. */
@Serializable
data class PermissionsResult(
    val id: String = "",
    val permissions: List<String> = emptyList(),
) {
    /**
     * The empty companion allows PermissionsResult.Companion extensions; missing fields decode to
     * defaults.
     */
    companion object
}
