package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Corps de requête portant une liste de permissions. */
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
