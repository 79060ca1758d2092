package ca.braladex.crm.ui

/** Every section the given grants include, in catalogue order. */
fun sectionsFor(permissions: Set<String>): List<Section> =
    Section.entries.filter { it.allowed(permissions) }

/** The sections a role gets as top-level tabs, ordered by their tab. */
fun tabsFor(permissions: Set<String>): List<Section> =
    Section.entries.filter { it.tab != null && it.allowed(permissions) }.sortedBy { it.tab }

/** Where a role lands, the first section it is allowed; `null` only for a role with no section at all. */
fun homeFor(permissions: Set<String>): Section? = Section.entries.firstOrNull { it.allowed(permissions) }

/** The section for a stored opening key, if that key still names one. */
fun sectionByKey(key: String?): Section? = key?.let { stored -> Section.entries.find { it.key == stored } }

/**
 * Where the app should open for this role. The stored choice wins while the role is still allowed it;
 * a stale or out-of-scope value falls back to the role's first section. `null` only for a role with no
 * section at all.
 */
fun openingSection(stored: String?, permissions: Set<String>): Section? {
    // A null or unknown key gives no pick, so the role's home is used instead of failing.
    val pick = sectionByKey(stored)
    // A stored section the role may no longer see is dropped here, so a narrowed grant never
    // reopens a hidden section.
    return pick?.takeIf { it.allowed(permissions) } ?: homeFor(permissions)
}
