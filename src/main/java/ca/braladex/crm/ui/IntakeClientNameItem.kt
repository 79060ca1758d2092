/*
 * Draws the client name field of the intake form, with a list of matching clients below it and a
 * note on what will be saved. The caller supplies the hits and the draft; this item only reports
 * typing through onClientName and a picked client through onPickClient. Whether the list shows
 * depends on the field's focus, on the draft having no clientId yet and on hits being non-empty.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ca.braladex.crm.IntakeDraft
import ca.braladex.crm.data.ClientDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/**
 * The client's name: typing searches the client book, and a picked hit links the request to that
 * client instead of creating a new one.
 */
internal class IntakeClientNameItem(
    private val draft: IntakeDraft,
    private val hits: List<ClientDto>,
    private val onClientName: (String) -> Unit,
    private val onPickClient: (ClientDto) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // remember keeps one interaction source across recompositions; the field reports focus
        // into it and the state below reads it back, so both must share this instance.
        val interaction = remember { MutableInteractionSource() }
        val focused by interaction.collectIsFocusedAsState()
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AdDimens.gutter)
                .padding(bottom = 12.dp)
                .then(revealUnderField(focused, hits.size, draft.clientId)),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AdTextField(
                value = draft.clientName,
                onValueChange = onClientName,
                label = "Client",
                placeholder = "Name of the person or company",
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                interactionSource = interaction,
            )
            // Hits show only while typing and until one is picked; picking the same client again
            // would change nothing.
            if (focused && draft.clientId == null && hits.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().border(AdDimens.hairline, MaterialTheme.colorScheme.outline)) {
                    hits.forEach { client ->
                        Suggestion(
                            title = client.name,
                            titleBold = client.name.equals(draft.named, ignoreCase = true),
                            onClick = { onPickClient(client) },
                            sub = listOfNotNull(client.phone, client.email).joinToString(" \u00b7 ").takeIf { it.isNotBlank() },
                        )
                    }
                }
            }
            // The order matters: a set clientId wins even when draft.named is empty, and with
            // neither set no note is drawn.
            val note = when {
                draft.clientId != null -> "Linked to the client's record"
                draft.named.isNotEmpty() -> "A new client is recorded under this name"
                else -> null
            }
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary) }
        }
    }
}
