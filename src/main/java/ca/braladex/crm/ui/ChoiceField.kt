/*
 * Draws a labelled single-choice dropdown over catalogue items, with an anchor row showing the
 * current choice and a menu listing every option. The caller owns the chosen key and learns of
 * picks through onPick. Only the menu's open state lives here. Which entry is shown, highlighted
 * and flagged all comes from one lookup of the chosen key.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ca.braladex.crm.data.CatalogueItemDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme
import androidx.compose.foundation.BorderStroke

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoiceField(
  label: String,
  options: List<CatalogueItemDto>,
  chosen: String,
  onPick: (String) -> Unit,
  modifier: Modifier = Modifier,
  hint: String? = null,
  needed: Boolean = false,
  padded: Boolean = true,
) {
  // With no options, nothing is drawn at all, not even the label, and the later first() call
  // cannot fail.
  if (options.isEmpty()) return
  // The open flag is remembered per field across recompositions and is driven by both the anchor
  // and the menu's dismiss request.
  var open by remember { mutableStateOf(false) }

  // An unmatched key resolves differently depending on needed. For example, with keys a and b and
  // chosen "z", a required field gets null and shows the placeholder, while an optional one shows
  // a's label. That fallback is only displayed: onPick is not called, so the caller's value stays
  // "z".
  val entry = options.find { it.key == chosen } ?: if (needed) null else options.first()
  val scheme = MaterialTheme.colorScheme
  // Setting padded to false drops both the side gutter and the 14dp bottom gap, leaving spacing to
  // the caller.
  Column(modifier.fillMaxWidth().then(if (padded) Modifier.padding(horizontal = AdDimens.gutter).padding(bottom = 14.dp) else Modifier), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // The second argument is true only for a required field whose chosen key matched no option.
    FieldCaption(label, needed && entry == null)
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
      // Marking the row as a non-editable menu anchor lets taps on it toggle the menu through
      // onExpandedChange.
      Row(
        Modifier
          .menuAnchor(MenuAnchorType.PrimaryNotEditable)
          .fillMaxWidth()
          .height(AdDimens.fieldHeight)
          .background(scheme.surfaceContainerLowest)
          .then(if (open) Modifier.border(2.dp, scheme.primary) else Modifier.border(AdDimens.hairline, scheme.outline))
          .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Weight 1f gives the text all width left over, so the chevron stays at the right edge
        // even when a long label is cut short.
        Text(
          entry?.label ?: "Pick one",
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.bodyLarge,
          color = if (entry != null) scheme.onSurface else scheme.onSurfaceVariant,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        AdIcon(if (open) AdIcon.CHEVRON_UP else AdIcon.CHEVRON_DOWN, tint = AdTheme.colors.textSecondary)
      }
      ExposedDropdownMenu(
        expanded = open,
        onDismissRequest = { open = false },
        shape = RectangleShape,
        containerColor = scheme.surfaceContainerLowest,
        border = BorderStroke(AdDimens.hairline, scheme.outline),
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
      ) {
        // Highlighting compares against the resolved entry, so an optional field's fallback first
        // item is shown as selected too.
        options.forEach { item ->
          DropdownMenuItem(
            text = { Text(item.label, style = MaterialTheme.typography.bodyLarge, color = if (item.key == entry?.key) scheme.primary else scheme.onSurface) },
            onClick = { onPick(item.key); open = false },
            contentPadding = PaddingValues(horizontal = 12.dp),
          )
        }
      }
    }
    FieldNote(hint, null)
  }
}
