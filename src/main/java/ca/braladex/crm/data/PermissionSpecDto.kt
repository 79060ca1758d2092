package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/** Describes a permission: key, group, label and what it really does. */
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
