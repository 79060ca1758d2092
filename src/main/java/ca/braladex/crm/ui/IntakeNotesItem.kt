/*
 * Draws one lazy-list row with a multiline notes field whose edits go to onTerm under the key
 * "notes". The text shown is always draft.terms.notes, so it updates only when the caller writes
 * it back.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeDraft

/**
 * Anything else the buyers should know, several lines allowed.
 */
internal class IntakeNotesItem(
    private val draft: IntakeDraft,
    private val onTerm: (String, String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        FormRow {
            PickerField(label="Notes for the buyers", value=draft.terms.notes, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                onTerm("notes", v)
            } }, applyOnBlur=false, multiline=true, readOnly=false)
        }
    }
}
