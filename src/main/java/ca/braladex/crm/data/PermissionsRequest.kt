package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Request body carrying a list of permissions. */
@Serializable
data class PermissionsRequest(
    val permissions: List<String>,
) {
    /**
     * The empty companion gives extension functions a PermissionsRequest.Companion receiver to
     * attach to.
     */
    companion object
}
