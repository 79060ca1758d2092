package ca.braladex.crm.ui

/** One row of a form: one field, or two placed side by side. */
private data class FormLine(
    val first: FieldSpec,
    val second: FieldSpec? = null,
    val wide: Boolean = false,
)
