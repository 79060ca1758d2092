/*
 * Draws one lazy-list row with a single typed field for search countries. The whole
 * comma-separated text goes to onTerm under "searchCountries" on every edit, and this item does
 * not split or check it.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeDraft

/**
 * Countries the buyers search in, typed as one list separated by commas.
 */
internal class IntakeSearchCountriesItem(
    private val draft: IntakeDraft,
    private val onTerm: (String, String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        FormRow {
            PickerField(label="Search in countries", value=draft.terms.searchCountries, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                onTerm("searchCountries", v)
            } }, applyOnBlur=false, placeholder=eg("Canada, United States"), hint="Separate countries with commas", readOnly=false)
        }
    }
}
