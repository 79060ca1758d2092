package ca.braladex.crm

/**
 * One task completed today.
 */
data class DoneToday(
    val rowId: String,
    val title: String,
    val vehicle: String,
    val at: String,
)
