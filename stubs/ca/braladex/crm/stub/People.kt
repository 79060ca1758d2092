// Stand-in for the company's CRM server (the real one cannot be had here): admin/people.
package ca.braladex.crm.stub

import kotlinx.serialization.json.JsonObject

/**
 * Rights administration over the store's "people", for holders of admin.people: the people page
 * with the seed's catalogue, groups, departments, roles and capabilities; a person's rights,
 * department and switch; and new accounts, which start with their role's rights.
 */
object People {
    fun routes(): List<Route> = listOf(
        Route("GET", "admin/people", handler = ::view),
        Route("POST", "admin/people", handler = ::create),
        Route("PUT", "admin/people/{id}/permissions", handler = ::permissions),
        Route("PUT", "admin/people/{id}/department", handler = ::department),
        Route("PUT", "admin/people/{id}/active", handler = ::active),
    )

    /** Shortest starting password, as the app's new-account form asks. */
    private const val MIN_PASSWORD = 12

    /** AdminViewDto. */
    private fun view(call: Call): Reply {
        call.require("admin.people")
        val config = call.store.config
        return Reply.ok(
            jsonOf(
                "catalogue" to config.objs("permissions").map { it.pick("key", "group", "label", "means") },
                "groups" to config.strs("permissionGroups"),
                "departments" to config.objs("departments"),
                "roles" to config.objs("roles").map { it.pick("key", "label", "department", "takesCapabilities") },
                "capabilities" to config.objs("capabilities").map { it.pick("key", "label", "means") },
                "people" to call.store.people.map(::personOf),
            ),
        )
    }

    private fun JsonObject.pick(vararg keys: String) = JsonObject(filterKeys { it in keys })

    /** PersonDto. */
    private fun personOf(p: JsonObject) = jsonOf(
        "id" to p.str("id"), "name" to p.str("name"), "email" to p.str("email"), "role" to p.str("role"),
        "department" to p.str("department"), "isDepartmentHead" to (p.bool("isDepartmentHead") ?: false),
        "isActive" to (p.bool("isActive") ?: true), "permissions" to p.strs("permissions"),
    )

    private fun person(call: Call): JsonObject {
        call.require("admin.people")
        return call.store.person(call.param("id")) ?: throw Problem(404, "not_found", "No such person")
    }

    /** Replaces the whole set; every key must be in the catalogue. */
    private fun permissions(call: Call): Reply {
        val person = person(call)
        val known = call.store.config.objs("permissions").mapNotNull { it.str("key") }.toSet()
        val asked = call.body.strs("permissions").distinct()
        asked.firstOrNull { it !in known }?.let { throw Problem(422, "permission", "No such right: $it") }
        val kept = known.filter { it in asked }
        call.store.put("people", person.with("permissions" to kept))
        return Reply.ok(jsonOf("id" to person.str("id"), "permissions" to kept))
    }

    /** Moves a person to a department (or none) and marks whether they head it; one needs a department to head. */
    private fun department(call: Call): Reply {
        val person = person(call)
        val department = call.body.str("department")
        if (department != null && call.store.config.objs("departments").none { it.str("key") == department }) {
            throw Problem(422, "department", "No such department: $department")
        }
        val head = call.body.bool("isDepartmentHead") ?: false
        if (head && department == null) throw Problem(422, "department", "Pick a department to head first")
        call.store.put("people", person.with("department" to department, "isDepartmentHead" to head))
        return Reply.ok(jsonOf("id" to person.str("id"), "department" to department, "isDepartmentHead" to head))
    }

    /** Switches someone else's account on or off; a switched-off account cannot sign in or call. */
    private fun active(call: Call): Reply {
        val person = person(call)
        if (person.str("id") == call.meId) throw Problem(422, "self", "You cannot switch off your own account")
        val active = call.body.bool("isActive") ?: throw Problem(422, "missing", "isActive is required")
        call.store.put("people", person.with("isActive" to active))
        return Reply.ok(jsonOf("id" to person.str("id"), "isActive" to active))
    }

    /** A new account with its role's rights, plus its capabilities' rights where the role takes them. */
    private fun create(call: Call): Reply {
        call.require("admin.people")
        val name = call.need("name").trim()
        val email = call.need("email").trim()
        val password = call.need("password")
        if ("@" !in email) throw Problem(422, "email", "That is not an email")
        if (password.length < MIN_PASSWORD) throw Problem(422, "password", "The password needs at least $MIN_PASSWORD characters")
        if (call.store.personByEmail(email) != null) throw Problem(409, "email", "Someone already signs in with $email")
        val role = call.store.config.objs("roles").firstOrNull { it.str("key") == call.need("role") }
            ?: throw Problem(422, "role", "No such role: ${call.body.str("role")}")
        val specs = call.store.config.objs("capabilities")
        val capabilities = if (role.bool("takesCapabilities") == true) call.body.strs("capabilities").distinct() else emptyList()
        capabilities.firstOrNull { key -> specs.none { it.str("key") == key } }
            ?.let { throw Problem(422, "capability", "No such capability: $it") }
        val rights = role.strs("permissions") + specs.filter { it.str("key") in capabilities }.flatMap { it.strs("permissions") }
        val id = call.store.nextId("p")
        call.store.put(
            "people",
            jsonOf(
                "id" to id, "name" to name, "email" to email, "password" to password,
                "role" to role.str("key"), "roleLabel" to role.str("label"), "department" to role.str("department"),
                "isActive" to true, "isDepartmentHead" to false, "capabilities" to capabilities,
                "permissions" to rights.distinct(), "createdBy" to call.meId, "createdAt" to Store.now().toString(),
            ),
        )
        return Reply.created(jsonOf("id" to id))
    }
}
