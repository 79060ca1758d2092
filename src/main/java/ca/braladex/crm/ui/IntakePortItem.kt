/*
 * Draws one lazy-list row with a typed port field and no suggestions. Each edit goes to onTerm
 * with "port" and the new text, and the field shows draft.terms.port with "Poti" as its example
 * placeholder.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeDraft

/**
 * The port the cars go to, sent under the key "port".
 */
internal class IntakePortItem(
    private val draft: IntakeDraft,
    private val onTerm: (String, String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        FormRow {
            PickerField(label="Port of destination", value=draft.terms.port, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                onTerm("port", v)
            } }, applyOnBlur=false, placeholder=eg("Poti"), readOnly=false)
        }
    }
}
