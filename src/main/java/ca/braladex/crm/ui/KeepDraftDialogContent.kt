/*
 * Renders the body of a keep-or-discard prompt for a draft as a composable function object: a
 * padded column holds a title, an explanation in the secondary text color and a row of two
 * buttons. The buttons only forward taps to the onDiscard and onKeep callbacks given at
 * construction, so what happens after a tap is up to the code that supplies them.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.braladex.crm.ui.theme.AdTheme

/**
 * Content of the dialog that asks whether to keep the draft: a title, an explanation and the
 * discard and keep buttons.
 */
internal class KeepDraftDialogContent(private val onDiscard: () -> Unit, private val onKeep: () -> Unit) : @Composable () -> Unit {
    /**
     * Being composable and an operator lets an instance be passed where a composable lambda is
     * expected and called like one.
     */
    @Composable
    override operator fun invoke() {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = "Keep this draft?", style = MaterialTheme.typography.headlineSmall)
            Text(
                text = "What you have filled in stays on this phone and comes back when you reopen the task.",
                style = MaterialTheme.typography.bodyLarge,
                color = AdTheme.colors.textSecondary,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both buttons take weight 1f, so they share the row width equally after the 8dp
                // gap; weight is reachable because this lambda runs in the Row's scope.
                AdButton(label = "Discard", onClick = onDiscard, level = ButtonLevel.SECONDARY, modifier = Modifier.weight(1f))
                AdButton(label = "Keep draft", onClick = onKeep, level = ButtonLevel.PRIMARY, modifier = Modifier.weight(1f))
            }
        }
    }
}
