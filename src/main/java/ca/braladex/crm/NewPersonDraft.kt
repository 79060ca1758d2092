/*
 * Immutable form state for drafting a new person, including save progress and its outcome.
 */
package ca.braladex.crm

data class NewPersonDraft(
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val role: String = "",
    val capabilities: Set<String> = emptySet(),
    val saving: Boolean = false,
    val problem: String? = null,
    val made: Pair<String, String>? = null,
) {
    /**
     * Needs a non-blank name and role, an "@" in the trimmed email, and at least 12 password
     * characters.
     */
    val ready: Boolean
        get() = name.isNotBlank() && email.trim()
            .contains("@") && password.length >= MIN_PASSWORD && role.isNotBlank()

    companion object {
        const val MIN_PASSWORD: Int = 12
    }
}
