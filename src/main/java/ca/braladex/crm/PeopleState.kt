package ca.braladex.crm

import ca.braladex.crm.data.CapabilitySpecDto
import ca.braladex.crm.data.DepartmentDto
import ca.braladex.crm.data.PermissionSpecDto
import ca.braladex.crm.data.PersonDto
import ca.braladex.crm.data.RoleSpecDto

/**
 * Screen state for the people page; starts with loading true and empty lists, so nothing is
 * reported as headless until departments arrive. The headless list is recomputed on every read,
 * and inactive people never count as a department's head.
 */
data class PeopleState(
    val people: List<PersonDto> = emptyList(),
    /** The grantable permission catalogue. */
    val catalogue: List<PermissionSpecDto> = emptyList(),
    /** The permission groups. */
    val groups: List<String> = emptyList(),
    /** The departments. */
    val departments: List<DepartmentDto> = emptyList(),
    /** The roles a person can be seated in. */
    val roles: List<RoleSpecDto> = emptyList(),
    /** The capabilities. */
    val capabilities: List<CapabilitySpecDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
) {
    /** Departments with no active person marked as their head. */
    val headless: List<DepartmentDto>
        get() = departments.filter { d ->
            people.none { it.isActive && it.department == d.key && it.isDepartmentHead }
        }
}
