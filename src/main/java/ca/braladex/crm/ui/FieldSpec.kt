package ca.braladex.crm.ui

/**
 * A fact field: its key and the label the person reads, plus how the field is entered and shown.
 */
data class FieldSpec(val key: String, val label: String, val numeric: Boolean = false, val multiline: Boolean = false, val hint: String? = null, val suggested: Boolean = false)
