/*
 * Holds six lists together in one value that kotlinx.serialization can encode and decode.
 */
package ca.braladex.crm.data

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so input that lacks a field still decodes.
 */
@Serializable
data class AdminViewDto(
    val catalogue: List<PermissionSpecDto> = emptyList(),
    val groups: List<String> = emptyList(),
    val departments: List<DepartmentDto> = emptyList(),
    val roles: List<RoleSpecDto> = emptyList(),
    val capabilities: List<CapabilitySpecDto> = emptyList(),
    val people: List<PersonDto> = emptyList(),
)
