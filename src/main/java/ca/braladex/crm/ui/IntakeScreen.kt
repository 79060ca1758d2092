/*
 * Renders the sales intake form as a stateless composable: every value shown is read from the
 * IntakeDraft passed in, and every edit goes back out through a callback, so the caller owns all
 * state. IntakeScreen picks one of two bodies by draft.done. When it is set, the body is the
 * confirmation from Taken. Otherwise it is a lazy list of client items, the per-vehicle item
 * groups added by vehicleBlock, and the terms items. TakeBar is pinned below the form only while
 * it is open, and it gates the take button on draft.ready and draft.saving. DeadlineField converts
 * an ISO day string to a display date and back through a picker dialog.
 */
package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import ca.braladex.crm.IntakeBlockDraft
import ca.braladex.crm.IntakeDraft
import ca.braladex.crm.data.ClientDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixing Locale.UK keeps the month abbreviation the same whatever the device language. The "d"
 * gives no leading zero, so the fifth of a month shows as "5", followed by the short month and a
 * four-digit year.
 */
private val deadlineWords = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)

/**
 * Sales intake: the client, one block per vehicle, and the terms offers are
 * invited against. The take action stays disabled until the draft is ready.
 *
 * The whole form re-renders from [IntakeDraft].
 */
@Composable
internal fun IntakeScreen(
    draft: IntakeDraft,
    online: Boolean,
    hits: List<ClientDto>,
    onClientName: (String) -> Unit,
    onPickClient: (ClientDto) -> Unit,
    onClientPhone: (String) -> Unit,
    onClientEmail: (String) -> Unit,
    onBlockField: (Int, String, String) -> Unit,
    onAddBlock: () -> Unit,
    onRemoveBlock: (Int) -> Unit,
    onTerm: (String, String) -> Unit,
    onTake: () -> Unit,
    onAgain: () -> Unit,
    onOpenList: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the snackbar queue and any message on screen survive recomposition.
    val snackbars = remember { SnackbarHostState() }
    val catalogue = LocalCatalogue.current
    // Null when no catalogue is provided; the terms items below receive it as nullable.
    val terms = catalogue?.terms
    // Routes system back to the same onBack as the top bar arrow.
    BackHandler(onBack = onBack)

    // Keyed on the error text, so the effect restarts only when the text changes. The same message
    // set twice in a row is not shown again. A change, including to null, cancels the previous
    // coroutine, which removes a snackbar still on screen.
    LaunchedEffect(draft.error) {
        draft.error?.let { snackbars.showSnackbar(it) }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            AdTopBar(
                title = "New request",
                onBack = onBack,
                subtitle = if (draft.done == null) {
                    "${draft.positions} ${if (draft.positions == 1) "position" else "positions"}"
                } else {
                    ""
                },
            )
        },
        bottomBar = {
            if (draft.done == null) {
                // Hidden after the request is taken, so the take action cannot be offered a second
                // time on the confirmation.
                TakeBar(draft, onTake)
            }
        },
        snackbarHost = { SnackbarHost(snackbars) { data -> AdSnackbar(data) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.padding(inner).consumeWindowInsets(inner)) {
            // Copied to a local so the null check smart-casts for the Taken call.
            val done = draft.done
            if (done != null) {
                Taken(done.reference, done.positions, onAgain, onOpenList)
            } else {
                // A failed save keeps the answers and offers a retry; otherwise
                // an offline banner explains why the request cannot be taken.
                if (draft.unsent) {
                    // An unsent draft takes precedence, so the offline banner below never appears
                    // together with this retry row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.errorContainer)
                            .padding(start = AdDimens.gutter, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        AdIcon(AdIcon.ALERT, tint = AdTheme.colors.danger)
                        Text(
                            "Not saved \u2014 no connection. Your answers are kept.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = AdTheme.colors.danger,
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 10.dp),
                        )
                        // Retry calls the same onTake as the main button, so it goes through
                        // whatever readiness and saving handling the caller applies.
                        AdButton(
                            label = "Retry",
                            onClick = onTake,
                            level = ButtonLevel.QUIET,
                        )
                    }
                } else if (!online) {
                    OfflineBanner(
                        null,
                        instead = "No connection. The request cannot be taken without it \u2014 " +
                            "its number comes from the server. What you have typed is kept.",
                    )
                }

                // imePadding keeps the focused field above the soft keyboard, and the bottom
                // padding leaves space under the last item.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().imePadding(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Each item has a fixed string key so the lazy list keeps item state attached
                    // to the right row when rows appear or disappear.
                    item("group-client") { FormGroupLabel("Who is bringing it in") }
                    item(
                        "client",
                        content = { IntakeClientNameItem(draft, hits, onClientName, onPickClient)(this) },
                    )
                    // Phone and email are asked for only while the draft has no clientId.
                    if (draft.clientId == null) {
                        item(
                            "client-contacts",
                            content = { IntakeClientContactsItem(draft, onClientPhone, onClientEmail)(this) },
                        )
                    }
                    // The index only drives the title, while keys and removal use block.id.
                    // Removing a middle block therefore leaves the other blocks' keys unchanged.
                    // Because only is true for a single block, its remove button is hidden and the
                    // list cannot be emptied from here.
                    draft.blocks.forEachIndexed { index, block ->
                        vehicleBlock(
                            block = block,
                            index = index,
                            only = draft.blocks.size == 1,
                            onField = onBlockField,
                            onRemove = { onRemoveBlock(block.id) },
                        )
                    }
                    item("add-vehicle", content = { IntakeAddVehicleItem(onAddBlock)(this) })

                    item("group-terms") {
                        FormGroupLabel("Offers are invited against these")
                    }
                    // A null terms is passed through unchanged; the item decides what to show
                    // without a catalogue.
                    item("price-currency", content = { IntakePriceCurrencyItem(draft, onTerm, terms)(this) })
                    item("priority-deadline", content = { IntakePriorityDeadlineItem(terms, draft, onTerm)(this) })
                    item("search-countries", content = { IntakeSearchCountriesItem(draft, onTerm)(this) })
                    item(
                        "destination-incoterms",
                        content = { IntakeDestinationIncotermsItem(draft, onTerm, terms)(this) },
                    )
                    item("port", content = { IntakePortItem(draft, onTerm)(this) })
                    item("notes", content = { IntakeNotesItem(draft, onTerm)(this) })
                }
            }
        }
    }
}

@Composable
private fun TakeBar(draft: IntakeDraft, onTake: () -> Unit) {
    val positions = draft.positions
    val error = draft.error
    ActionBar {
        // Why the request cannot be taken yet, or the error from the last attempt.
        when {
            // A pending error wins over the readiness hint, so at most one line shows above the
            // button.
            error != null -> Text(
                error,
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.warning,
            )

            // An invalid deadline is reported before the generic requirement. A draft missing both
            // a client and a valid date shows only the date hint.
            !draft.ready -> Text(
                if (!draft.terms.deadlineValid) {
                    "The answer-by date reads as a day: 2026-09-30."
                } else {
                    "A client and at least the make and model of one vehicle."
                },
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
        // Disabled while saving as well as while not ready, so repeated taps cannot start a second
        // take while the label reads "Taking…".
        AdButton(
            label = when {
                draft.saving -> "Taking\u2026"
                else -> "Take the request \u00b7 $positions " +
                    if (positions == 1) "position" else "positions"
            },
            onClick = onTake,
            level = ButtonLevel.PRIMARY,
            enabled = draft.ready && !draft.saving,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Adds eight items per block, each keyed with the block's id. A block with id 7 gives
 * "block-head-7" through "block-build-7". Ids must therefore be unique across blocks, because
 * LazyColumn rejects duplicate keys.
 */
private fun LazyListScope.vehicleBlock(
    block: IntakeBlockDraft,
    index: Int,
    only: Boolean,
    onField: (Int, String, String) -> Unit,
    onRemove: () -> Unit,
) {
    item("block-head-${block.id}") {
        RowDivider(Modifier.padding(horizontal = AdDimens.gutter))
        // The zero-based index is shown from one: index 0 reads "Vehicle 1".
        val title = if (only) "The vehicle" else "Vehicle ${index + 1}"
        // A count of 3 reads "3 positions, one per car".
        val subtitle = if (block.count == 1) "one position" else "${block.count} positions, one per car"
        // The remove slot is null for a single block, so the last vehicle cannot be removed.
        FormSection(title, subtitle, if (only) null else ({ VehicleBlockRemoveButton(onRemove)() }))
    }
    item("block-kind-${block.id}") {
        // The catalogue is read inside the item content, because a composition local can only be
        // read in composable code.
        val book = LocalCatalogue.current
        FormPair(
            { VehicleKindField(book, block, onField)() },
            { VehicleCountField(block, onField)() },
        )
    }
    item("block-make-${block.id}") {
        val book = LocalCatalogue.current
        FormPair(
            { VehicleMakeField(block, book, onField)() },
            { VehicleModelField(block, book, onField)() },
        )
    }
    item("block-year-${block.id}") {
        FormPair(
            { VehicleYearField(block, onField)() },
            { VehicleYearToField(block, onField)() },
        )
    }
    item("block-trim-${block.id}") {
        FormRow({ VehicleTrimField(block, onField)() })
    }
    item("block-colour-${block.id}") {
        val book = LocalCatalogue.current
        // Matches the catalogue kind whose key equals the block's vehicleClass. It is null when
        // there is no catalogue or no matching key.
        val kind = book?.kinds?.firstOrNull { it.key == block.vehicleClass }
        val exterior: @Composable () -> Unit = { VehicleExteriorColourField(kind, block, onField)() }
        // A known kind without an interior gets only the exterior colour.
        if (kind != null && !kind.interior) {
            FormRow(exterior)
        } else {
            // With no catalogue or no matching kind, both colour fields are shown.
            FormPair(exterior, { VehicleInteriorColourField(block, onField)() })
        }
    }
    item("block-options-${block.id}") {
        FormRow({ VehicleOptionsField(block, onField)() })
    }
    item("block-build-${block.id}") {
        FormRow({ VehicleBuildDateField(block, onField)() })
    }
}

@Composable
internal fun DeadlineField(day: String, onPick: (String) -> Unit) {
    // The open flag is local to this field and resets if the field leaves composition.
    var open by remember { mutableStateOf(false) }
    // A blank or malformed day parses to null, so the box shows no date and the picker opens with
    // nothing chosen. "2026-09-30" parses, but "30/09/2026" gives null.
    val chosen = runCatching { LocalDate.parse(day) }.getOrNull()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DateBox("Answer by \u2014 optional", chosen?.let { deadlineWords.format(it) }, { open = true })
        // Shown for any non-blank text, even text that did not parse, so a malformed value can
        // still be cleared back to "".
        if (day.isNotBlank()) {
            Text(
                "Clear the date",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .clickable(role = Role.Button) { onPick("") }
                    .padding(vertical = 6.dp),
            )
        }
    }
    if (open) {
        // LocalDate.toString gives the ISO form that LocalDate.parse reads above, so a picked date
        // round-trips through the draft.
        AdDatePickerDialog(chosen, { onPick(it.toString()) }, { open = false })
    }
}

/**
 * Shown once the request is taken: its reference, what happens next, and
 * the ways on from here.
 */
@Composable
private fun Taken(reference: String, positions: Int, onAgain: () -> Unit, onOpenList: () -> Unit) {
    // Two positions give "2 positions, each with its own life…". The body always ends with the
    // same sentence about assigning a buyer.
    EmptyState(
        title = "$reference is in the supply pool",
        body = if (positions == 1) {
            "One position, and from here it lives its own life: its own buyer, its own offers, its own outcome."
        } else {
            "$positions positions, each with its own life from here: its own buyer, its own offers, its own outcome."
        } + " Whoever can assign a buyer has been told already \u2014 that step is measured in half-hours, not in days.",
        icon = AdIcon.CHECK_CIRCLE,
    )
    // The follow-up actions sit below the empty state, padded to the form's gutter.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter),
    ) {
        // onAgain is the primary next step, and onOpenList below is secondary.
        AdButton(
            label = "Take another request",
            onClick = onAgain,
            modifier = Modifier.fillMaxWidth(),
            level = ButtonLevel.PRIMARY,
        )
        AdButton(
            label = "See all requests",
            onClick = onOpenList,
            modifier = Modifier.fillMaxWidth(),
            level = ButtonLevel.SECONDARY,
        )
    }
}

/** A placeholder that reads as an example rather than a value: "e.g. 2026". */
internal fun eg(example: String): String = "e.g. $example"
