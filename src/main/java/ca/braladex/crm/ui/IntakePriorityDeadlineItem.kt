/*
 * Draws one lazy-list row with a priority choice and a deadline field, both writing through onTerm
 * under "priority" and "deadline". When terms is null, the priority options are an empty list and
 * chosen falls back to an empty string.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeDraft
import ca.braladex.crm.data.RequestTermsDto

/**
 * Priority, from the catalogue's priorities with its default while blank, beside the answer-by
 * day. Without a catalogue only the day is asked.
 */
internal class IntakePriorityDeadlineItem(
    private val terms: RequestTermsDto?,
    private val draft: IntakeDraft,
    private val onTerm: (String, String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        FormPair(
            {
                ChoiceField(
                    label = "Priority",
                    options = terms?.priorities.orEmpty(),
                    chosen = draft.terms.priority.ifBlank { terms?.priorityDefault.orEmpty() },
                    onPick = remember(onTerm) { { v: String -> onTerm("priority", v) } },
                    padded = false,
                )
            },
            {
                DeadlineField(draft.terms.deadline, remember(onTerm) { { v: String -> onTerm("deadline", v) } })
            },
        )
    }
}
