/*
 * Shows a vertically centred screen telling the given person they have no sections open, with one
 * full-width button that hands control back through onSignOut.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

@Composable
fun NothingHere(person: String, onSignOut: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so anything it sets applies before the fill
    // and gutter padding; only vertical centring is set, so children keep the Column's default
    // start alignment.
    Column(
        modifier.fillMaxSize().padding(horizontal = AdDimens.gutter),
        verticalArrangement = Arrangement.Center,
    ) {
        AdLogo(size = 44.dp)
        Spacer(Modifier.height(16.dp))
        Text("Nothing here for you yet", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        // The person's name opens the sentence exactly as passed, and the secondary colour sets
        // this text below the headline.
        Text("$person, you have no sections open. If that looks wrong, ask whoever manages rights to check yours.", color = AdTheme.colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(28.dp))
        // This is the screen's only interactive element, so signing out is the one action offered
        // here.
        AdButton("Sign out", onSignOut, modifier = Modifier.fillMaxWidth(), level = ButtonLevel.PRIMARY)
    }
}
