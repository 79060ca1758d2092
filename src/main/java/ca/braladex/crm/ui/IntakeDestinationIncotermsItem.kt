/*
 * Draws one lazy-list row pairing a typed destination field with an incoterms field. Each edit
 * goes to onTerm with a fixed key, "destination" or "incoterms", plus the new text. The incoterms
 * slot switches between typing and picking from terms?.incoterms, and both paths write under the
 * same key.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeDraft
import ca.braladex.crm.data.RequestTermsDto

/**
 * Destination country beside the incoterms; without an incoterms list from the catalogue the
 * incoterms are typed.
 */
internal class IntakeDestinationIncotermsItem(
    private val draft: IntakeDraft,
    private val onTerm: (String, String) -> Unit,
    private val terms: RequestTermsDto?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val incoterms = terms?.incoterms.orEmpty()
        FormPair(
            {
                // remember(onTerm) keeps the same lambda while onTerm is unchanged, so the field
                // is not handed a new callback on every recomposition.
                PickerField(label="Destination country", value=draft.terms.destination, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                    onTerm("destination", v)
                } }, applyOnBlur=false, placeholder=eg("Kazakhstan"), readOnly=false)
            },
            {
                // A null terms and an empty list both land here, since orEmpty turns null into an
                // empty list.
                if (incoterms.isEmpty()) {
                    PickerField(label="Incoterms", value=draft.terms.incoterms, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                        onTerm("incoterms", v)
                    } }, applyOnBlur=false, placeholder=eg("CIF"), readOnly=false)
                } else {
                    ChoiceField(
                        label = "Incoterms",
                        options = incoterms,
                        chosen = draft.terms.incoterms,
                        onPick = remember(onTerm) { { v: String -> onTerm("incoterms", v) } },
                        padded = false,
                    )
                }
            },
        )
    }
}
