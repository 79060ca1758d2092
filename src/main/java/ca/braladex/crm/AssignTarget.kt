/*
 * Holds the data one assign or handover needs, and picks its heading from the handover flag.
 */
package ca.braladex.crm

data class AssignTarget(
    val rowId: String,
    val positions: List<String>,
    val reference: String,
    val vehicle: String,
    val to: String,
    val handover: Boolean,
    val ownerId: String? = null,
    val ownerName: String = "",
) {
    /**
     * When handover is true, ownerName fills the heading; it defaults to empty, which leaves
     * nothing after "from".
     */
    val title: String get() = if (handover) "Hand over from $ownerName" else "Assign a buyer"
}
