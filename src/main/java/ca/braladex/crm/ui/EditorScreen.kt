package ca.braladex.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ca.braladex.crm.EditorDraft
import ca.braladex.crm.money
import ca.braladex.crm.data.EditorFileDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The offer editor: pick which documents go to the client, write the note,
 * set the price.
 *
 * Each shared document can be sent to redaction to hide what should not
 * leave before the offer goes to sales.
 */
@Composable
fun EditorScreen(
    draft: EditorDraft,
    online: Boolean,
    onText: (String) -> Unit,
    onPrice: (String) -> Unit,
    onToggleShared: (String) -> Unit,
    onRedact: (EditorFileDto) -> Unit,
    onSave: () -> Unit,
    onRelease: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the host survives recomposition; a fresh host on each pass would lose the
    // snackbar being shown.
    val snackbars = remember { SnackbarHostState() }
    // System back goes to the same onBack as the top bar's close button.
    BackHandler(onBack = onBack)
    // Keyed on the notice text, so the effect restarts only when the text changes. The same notice
    // set twice in a row is not shown again, and null shows nothing. A new notice cancels the
    // running effect along with its pending showSnackbar.
    LaunchedEffect(draft.notice) {
        draft.notice?.let { snackbars.showSnackbar(it) }
    }

    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { AdTopBar("Offer editor", onBack = onBack, close = true) },
        bottomBar = { ReleaseBar(draft, onSave, onRelease) },
        snackbarHost = { SnackbarHost(snackbars) { Snackbar(it) } },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .consumeWindowInsets(inner),
        ) {
            Head(draft)
            // Sits outside the LazyColumn, so the banner stays put while the blocks scroll.
            if (!online) OfflineBanner(null)
            // imePadding keeps the fields above the keyboard, and the consumeWindowInsets call on
            // the parent stops it from adding insets the Scaffold padding has already applied.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Fixed string keys give each block a stable identity across recompositions.
                item("docs-header") { DocsHeader(draft) }
                // All file rows live in one lazy item, so they are composed together rather than
                // one by one as they scroll in.
                item("docs") {
                    draft.files.forEach { file ->
                        FileRow(file, draft.saving, onToggleShared, onRedact)
                    }
                }
                item("text-header") { NoteHeader() }
                item("text") { NoteField(draft, onText) }
                item("price-header") { PriceHeader() }
                item("price") { PriceField(draft, onPrice) }
            }
        }
    }
}

@Composable
private fun Head(draft: EditorDraft) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = AdDimens.gutter)
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandMark(draft.vehicle)
        Column(modifier = Modifier.weight(1f)) {
            Text(draft.vehicle, style = MaterialTheme.typography.headlineSmall)
            // Blank references are dropped before joining. Reference "R7" with no client gives "R7
            // · Client to be named on sending", and a blank reference with no client gives only
            // that fallback text.
            val who = listOfNotNull(
                draft.reference.takeIf { it.isNotBlank() },
                draft.clientName ?: "Client to be named on sending",
            ).joinToString(" · ")
            Text(
                who,
                style = MaterialTheme.typography.bodyMedium,
                color = AdTheme.colors.textSecondary,
            )
            // The purchase line gets a row only when it has non-blank text.
            draft.purchaseLine.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = AdTheme.colors.textSecondary,
                )
            }
        }
    }
    ListEdge()
}

@Composable
private fun FileRow(
    file: EditorFileDto,
    saving: Boolean,
    onToggleShared: (String) -> Unit,
    onRedact: (EditorFileDto) -> Unit,
) {
    // Subtitle adds the file name when a distinct title is shown.
    val subtitle = (if (file.shared) "Goes to the client" else "Stays inside") +
        (if (file.title.isNotBlank() && file.title != file.name) " · ${file.name}" else "")
    // Only shared files get the redaction button; for files that stay inside, the trailing slot is
    // null.
    val trailing: (@Composable () -> Unit)? = if (file.shared) {
        {
            AdButton(
                label = "Hide what should not leave",
                onClick = { onRedact(file) },
                modifier = Modifier.offset(x = (-10).dp),
                level = ButtonLevel.QUIET,
            )
        }
    } else {
        null
    }
    // The label falls back to the file name when the title is blank. A file with a blank title and
    // name "scan.pdf" shows "scan.pdf" with subtitle "Goes to the client", and no name suffix
    // because the title is not distinct. The second argument is false while a save runs.
    TickRow(
        file.shared,
        !saving,
        file.title.ifBlank { file.name },
        subtitle,
        { onToggleShared(file.id) },
        trailing,
    )
}

@Composable
private fun ReleaseBar(
    draft: EditorDraft,
    onSave: () -> Unit,
    onRelease: () -> Unit,
) {
    // Only surrounding whitespace is trimmed, so "12 500" or "12,5" reads as null here. "12500"
    // reads as 12500.0.
    val price = draft.finalPrice.trim().toDoubleOrNull()
    ActionBar {
        // A draft error replaces the hint on why sending is blocked; only one line of text shows
        // above the buttons.
        if (draft.error != null) {
            Text(
                draft.error,
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.warning,
            )
        } else if (!draft.canRelease) {
            // The hint is chosen from the files and the price, while canRelease itself comes from
            // the draft. With no shared file and price "abc", the first message shows. With one
            // shared file, the third message shows.
            val why = buildString {
                val noneShared = draft.files.none { it.shared }
                if (noneShared && price == null) {
                    append("Set a price and pick at least one document for the client.")
                } else if (noneShared) {
                    append("Pick at least one document — otherwise sales gets an empty envelope.")
                } else {
                    append("Set the price for the client.")
                }
            }
            Text(
                why,
                style = MaterialTheme.typography.bodySmall,
                color = AdTheme.colors.textSecondary,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving is blocked while a save or a load is running, and the label shows that a save
            // is in progress.
            AdButton(
                label = if (draft.saving) "Saving…" else "Save for later",
                onClick = onSave,
                level = ButtonLevel.SECONDARY,
                enabled = !draft.saving && !draft.loading,
            )
            // Weight lets this button take all the width the save button leaves. It is enabled
            // only when the draft allows release and no save is running.
            AdButton(
                label = "Send to sales",
                onClick = onRelease,
                modifier = Modifier.weight(1f),
                level = ButtonLevel.PRIMARY,
                enabled = draft.canRelease && !draft.saving,
            )
        }
    }
}

/** Heads the documents: how many of them go out, or why there are none to pick. */
@Composable
private fun DocsHeader(draft: EditorDraft) {
    // Example: three files with two shared give "2 of 3 documents go out · tap to change"; a
    // single file switches the wording to "document goes".
    val shared = draft.files.count { it.shared }
    EditorCaption(
        "What goes to the client",
        when {
            // The loading text shows only while there are no files yet. Once files arrive, the
            // count shows even if loading is still under way.
            draft.files.isEmpty() && draft.loading -> "Loading the documents…"
            draft.files.isEmpty() -> "No documents on this offer yet."
            else -> "$shared of ${draft.files.size} ${if (draft.files.size == 1) "document goes" else "documents go"} out · tap to change"
        },
    )
    // The rows carry their own background, so the edge opens their block; with no rows there is
    // nothing to open.
    if (draft.files.isNotEmpty()) ListEdge()
}

@Composable
private fun NoteHeader() {
    EditorCaption("The note", "What the client reads with the documents.")
    ListEdge()
}

/** The note the client reads; several lines, kept as typed. */
@Composable
private fun NoteField(draft: EditorDraft, onText: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = AdDimens.gutter, vertical = 12.dp),
    ) {
        // minLines 4 keeps the field four lines tall even when empty, and line breaks pass to
        // onText as typed.
        AdTextField(
            value = draft.offerText,
            onValueChange = onText,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "A few lines about the vehicle, the terms and what happens next",
            singleLine = false,
            minLines = 4,
        )
    }
    ListEdge()
}

@Composable
private fun PriceHeader() {
    EditorCaption("The price", "What the client pays; the purchase is never shown to them.")
    ListEdge()
}

/**
 * The sale price in the offer's currency. Text that does not read as a number is flagged, since
 * the offer cannot go to sales without a price.
 */
@Composable
private fun PriceField(draft: EditorDraft, onPrice: (String) -> Unit) {
    val price = draft.finalPrice.trim().toDoubleOrNull()
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = AdDimens.gutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An empty price is not flagged as an error; only non-blank text that fails to parse is.
        AdTextField(
            value = draft.finalPrice,
            onValueChange = onPrice,
            modifier = Modifier.fillMaxWidth(),
            label = "Price, ${draft.currency}",
            placeholder = "0",
            singleLine = true,
            isError = draft.finalPrice.isNotBlank() && price == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Text(
            when {
                // Parsed text shows as formatted money in the draft currency. For example, "12500"
                // is passed as 12500.0 to money.
                price != null -> money(price, draft.currency)
                // Same condition as the field's error flag, so the warning text and the error
                // state always appear together.
                draft.finalPrice.isNotBlank() -> "Only digits and a decimal point, e.g. 12500"
                else -> "Not set yet"
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (draft.finalPrice.isNotBlank() && price == null) AdTheme.colors.warning
            else AdTheme.colors.textSecondary,
        )
    }
    ListEdge()
}

/** A caption above a block of the editor, with one quieter line under it. */
@Composable
private fun EditorCaption(title: String, note: String) {
    // Every block header starts with this caption, so the spacer sets the 20dp gap between one
    // block's edge and the next caption.
    Spacer(Modifier.height(20.dp))
    Column(
        Modifier.padding(horizontal = AdDimens.gutter).padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        Text(note, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
    }
}
