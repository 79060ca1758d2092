/*
 * Compose dealer input made of a text field, a list of up to six matching dealers shown only while
 * the field has focus, and a status line that either offers to add the typed name or confirms a
 * link. The caller owns the text and link state: typing goes to onType, tapping a suggestion to
 * onPick, and the Add button to onCreate with the trimmed text. Name matching for "known" is exact
 * and case-insensitive on trimmed input. ProvideDealers publishes a list through LocalDealers,
 * while DealerField takes its dealers as a parameter.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ca.braladex.crm.data.DealerDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

import java.util.Locale

// Dealer entry field. Type freely, or tap a suggestion to link to an existing dealer;
// unknown names get an explicit "Add" button (never silent).

val LocalDealers = compositionLocalOf<List<DealerDto>> { emptyList() }

/**
 * Content under this provider reads the given list from LocalDealers; outside any provider it
 * reads an empty list.
 */
@Composable
fun ProvideDealers(dealers: List<DealerDto>, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalDealers provides dealers, content = content)
}

@Composable
fun DealerField(
    value: String,
    missing: Boolean,
    dealers: List<DealerDto>,
    linked: Boolean,
    onPick: (DealerDto) -> Unit,
    onType: (String) -> Unit,
    onCreate: (String) -> Unit,
    padded: Boolean = true,
) {
    // Remembered so focus state survives recomposition; AdTextField reports its focus events into
    // this same source.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val typed = value.trim()
    // Exact, case-insensitive match on trimmed text, so "  acme " counts as the dealer "ACME".
    val known = dealers.any { it.name.equals(typed, ignoreCase = true) }
    // Up to 6 dealers matching by name, city or country; name-prefix matches first.
    val matches = remember(dealers, typed) {
        // Locale.ROOT keeps lowercasing the same on every device locale.
        val needle = typed.lowercase(Locale.ROOT)
        when {
            dealers.isEmpty() -> emptyList()
            // With no text, the first six dealers are offered in list order.
            needle.isEmpty() -> dealers.take(6)
            else -> dealers
                .filter {
                    // A null city or country becomes an empty string and never matches. The
                    // boolean sort puts true first and is stable, so with "ber", "Berg Motors"
                    // comes before "Auto Berlin" and each group keeps its list order.
                    it.name.lowercase(Locale.ROOT).contains(needle) ||
                        (it.city ?: "").lowercase(Locale.ROOT).contains(needle) ||
                        (it.country ?: "").lowercase(Locale.ROOT).contains(needle)
                }
                .sortedByDescending { it.name.lowercase(Locale.ROOT).startsWith(needle) }
                .take(6)
        }
    }
    // Suggestions list only while focused; the reveal reacts to the match count and field state.
    Column(
        Modifier
            .fillMaxWidth().then(if (padded) Modifier.padding(horizontal = AdDimens.gutter).padding(bottom = 14.dp) else Modifier)
            .then(revealUnderField(focused, matches.size, known, typed.isNotEmpty())),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AdTextField(
            value = value,
            onValueChange = onType,
            label = "Dealer",
            isError = missing,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            interactionSource = interaction,
        )
        // Hidden when the only match is the dealer already typed exactly, since there is nothing
        // else to pick.
        if (focused && matches.isNotEmpty() && (!known || matches.size != 1)) {
            Column(
                Modifier.fillMaxWidth().border(AdDimens.hairline, MaterialTheme.colorScheme.outline),
            ) {
                matches.forEach { d ->
                    val sub = listOfNotNull(d.city, d.country).joinToString(", ").takeIf { it.isNotBlank() }
                    // For 3 offers and 2 deals this gives "3 offers · 2 bought"; a single offer
                    // shows "bought" without a count.
                    val offerLine = when {
                        d.offers == 0 -> "nothing yet"
                        d.offers == 1 -> "1 offer" + if (d.deals > 0) " · bought" else ""
                        else -> "${d.offers} offers" + if (d.deals > 0) " · ${d.deals} bought" else ""
                    }
                    // The title is bold only for the dealer whose name equals the typed text.
                    Suggestion(
                        title = d.name,
                        titleBold = d.name.equals(typed, ignoreCase = true),
                        onClick = { onPick(d) },
                        sub = sub,
                        trailing = offerLine,
                    )
                }
            }
        }
        // Add is offered for any non-blank text that is not an existing name, even while the field
        // is unfocused.
        if (typed.isNotEmpty() && !known) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Not in your dealers yet", style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
                AdButton("Add “$typed”", onClick = { onCreate(typed) }, level = ButtonLevel.QUIET, modifier = Modifier.weight(1f, fill = false))
            }
        } else if (linked) {
            // Reached only when the text is blank or names a known dealer.
            Text("Linked to your dealer record", style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
        }
    }
}
