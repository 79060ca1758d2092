/*
 * Draws one lazy-list row pairing a numeric target price with a currency field, both writing
 * through onTerm under "targetPrice" and "currency". The currency slot is typed when terms is null
 * or has no currencies, and is picked from that list otherwise.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.braladex.crm.IntakeDraft
import ca.braladex.crm.data.CatalogueItemDto
import ca.braladex.crm.data.RequestTermsDto

/**
 * Target price and its currency. A blank currency shows the catalogue's default; without a
 * currency list the currency is typed.
 */
internal class IntakePriceCurrencyItem(
    private val draft: IntakeDraft,
    private val onTerm: (String, String) -> Unit,
    private val terms: RequestTermsDto?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val currencies = terms?.currencies.orEmpty()
        FormPair(
            {
                PickerField(label="Target price \u2014 optional", value=draft.terms.targetPrice, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                    onTerm("targetPrice", v)
                } }, applyOnBlur=false, numeric=true, placeholder=eg("28000"), readOnly=false)
            },
            {
                if (currencies.isEmpty()) {
                    PickerField(label="Currency", value=draft.terms.currency, suggestions=emptyList(), onValueChange=remember(onTerm) { { v: String ->
                        onTerm("currency", v)
                    } }, applyOnBlur=false, placeholder=eg("CAD"), readOnly=false)
                } else {
                    // Each currency code becomes a CatalogueItemDto with the code in both
                    // arguments, e.g. "USD" becomes CatalogueItemDto("USD", "USD").
                    ChoiceField(
                        label = "Currency",
                        options = currencies.map { CatalogueItemDto(it, it) },
                        chosen = draft.terms.currency.ifBlank { terms?.currencyDefault.orEmpty() },
                        onPick = remember(onTerm) { { v: String -> onTerm("currency", v) } },
                        padded = false,
                    )
                }
            },
        )
    }
}
