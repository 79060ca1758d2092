package ca.braladex.crm

/**
 * Per-card state: the set a person edits, and whether it has been touched since load.
 */
data class PersonCardState(
    val id: String,
    val name: String,
    val picked: Set<String> = emptySet(),
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val problem: String? = null,
)
