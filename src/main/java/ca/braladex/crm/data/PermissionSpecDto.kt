package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Description d'une permission : clé, groupe, libellé et effet réel. */
@Serializable
data class PermissionSpecDto(
    val key: String,
    val group: String,
    val label: String,
    val means: String = "",
) {
    /**
     * The empty companion lets extension functions and factories be declared as
     * PermissionSpecDto.Companion members elsewhere.
     */
    companion object
}
