/*
 * Groups rows under a lookup key and a display title.
 */
package ca.braladex.crm.ui

internal data class ActionGroup(
    val key: String,
    val title: String,
    val rows: List<Listed>,
)
