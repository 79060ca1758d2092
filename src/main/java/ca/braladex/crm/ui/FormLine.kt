package ca.braladex.crm.ui

/** One row of a form: one field, or two placed side by side. */
internal data class FormLine(
    val first: FieldSpec,
    val second: FieldSpec? = null,
    val wide: Boolean = false,
)
