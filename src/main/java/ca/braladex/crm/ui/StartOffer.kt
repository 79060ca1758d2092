/*
 * Two modal bottom sheets that hold no state of their own and report every choice through
 * callbacks. The position sheet lists a task's grouped positions and passes the tapped position's
 * id to onPick. The stock sheet renders a StockDraft and sends each edit to onField with a literal
 * key ("make", "model" or "year"), so the caller must update the draft and pass it back for typed
 * text to appear. Both sheets skip the half-height stop and open fully expanded.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.StockDraft
import ca.braladex.crm.data.TaskDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Which position to offer for. This sheet asks and writes nothing;
 * the picked position goes to [onPick].
 */
@Composable
fun PositionSheet(
    task: TaskDto,
    /**
     * Asks for the position that had no match — "which one did you not
     * find" instead of "which one did you find". Default false is the
     * offer path.
     */
    forNoMatch: Boolean = false,
    onPick: (positionId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    AdSheet(
        title = if (forNoMatch) "Which one did you not find?" else "Which one did you find?",
        onDismiss = onDismiss,
        sheetState = state,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = AdDimens.gutter),
        ) {
            Text(
                "${task.reference} · ${task.vehicle}",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
            Text(
                if (forNoMatch)
                    "Every position lives its own life — closing this one leaves the others looking."
                else
                    "Every position in a request lives its own life — its own offers and its own outcome.",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
        }
        Spacer(Modifier.height(16.dp))
        // A null position list is treated as empty, so the sheet then shows only its header and
        // can only be dismissed.
        task.groupedPositions.orEmpty().forEach { pos ->
            // The position number as eyebrow tells rows with alike labels apart.
            Suggestion(
                pos.label,
                false,
                { onPick(pos.id) },
                eyebrow = "Position ${pos.position}",
            )
        }
    }
}

/**
 * Lets the user record a found vehicle without a client. Edits go out through onField and creation
 * through onCreate. Saving progress and errors come back only through the draft's saving and error
 * fields.
 */
@Composable
fun StockSheet(
    draft: StockDraft,
    onField: (field: String, value: String) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The catalogue can be null. It is passed to suggestionsFor as it is, and popularCount falls
    // back to zero.
    val book = LocalCatalogue.current
    AdSheet(
        title = "Found a vehicle",
        onDismiss = onDismiss,
        sheetState = state,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = AdDimens.gutter),
        ) {
            Text(
                "No client yet — that is normal here. You name the buyer later, when the offer goes out.",
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
        }
        Spacer(Modifier.height(20.dp))

        // The footer repeats the chosen make, or asks for one while make is blank. The same blank
        // check marks the field as missing.
        PickerField(
            label = "Make",
            value = draft.make,
            suggestions = suggestionsFor("make", draft.fields, book),
            onValueChange = { onField("make", it) },
            missing = draft.make.isBlank(),
            footer = {
                Text(
                    if (draft.make.isBlank()) "Pick a make to see its models" else draft.make,
                    style = MaterialTheme.typography.labelSmall,
                    color = AdTheme.colors.textSecondary,
                )
            },
            popularCount = book?.popular?.size ?: 0,
        )
        // Model is marked missing while blank, just like make.
        PickerField(
            label = "Model",
            value = draft.model,
            suggestions = suggestionsFor("model", draft.fields, book),
            onValueChange = { onField("model", it) },
            missing = draft.model.isBlank(),
        )
        // Year is never marked missing, so a blank year does not flag this field.
        PickerField(
            label = "Year — optional",
            value = draft.year,
            suggestions = suggestionsFor("year", draft.fields, book),
            onValueChange = { onField("year", it) },
            missing = false,
            unknown = true,
        )

        // The warning line and its spacer appear only while the draft carries an error, and both
        // disappear once the error is null.
        draft.error?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.warning,
                modifier = Modifier.padding(horizontal = AdDimens.gutter),
            )
            Spacer(Modifier.height(12.dp))
        }

        Box(Modifier.padding(horizontal = AdDimens.gutter)) {
            // The button is enabled only when draft.ready is true and draft.saving is false. For
            // example, ready=true with saving=true leaves it disabled and labelled "Recording…",
            // so a second tap cannot call onCreate while a save is running.
            AdButton(
                label = if (draft.saving) "Recording…" else "Record it and fill the rest",
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                level = ButtonLevel.PRIMARY,
                enabled = draft.ready && !draft.saving,
            )
        }
    }
}
