/*
 * One list row; note and trailing may be null, alarm defaults false.
 */
package ca.braladex.crm

data class ContactRow(
    val id: String,
    val title: String,
    val note: String?,
    val trailing: String?,
    val alarm: Boolean = false,
)
