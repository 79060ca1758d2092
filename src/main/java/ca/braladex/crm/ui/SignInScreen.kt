/*
 * Shows the sign-in form: the logo and name, email and password fields, an optional refusal
 * message, and a primary button. The typed text lives in saveable local state, while `busy` and
 * `refusal` come from the caller. The caller receives the values only when the button is pressed,
 * through `onSignIn`.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

/** Email and password; Sign in waits for both, and the server's refusal shows under them. */
@Composable
fun SignInScreen(
    busy: Boolean,
    refusal: String?,
    onSignIn: (email: String, password: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // `rememberSaveable` keeps the typed text when the activity is recreated, for example on
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier.fillMaxSize().padding(horizontal = AdDimens.gutter),
        verticalArrangement = Arrangement.Center,
    ) {
        AdLogo(size = 44.dp)
        Spacer(Modifier.height(16.dp))
        Text("Harbor Desk", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(20.dp))
        AdTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = "Email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(12.dp))
        // The transformation masks only what is drawn; `password` still holds the plain text.
        AdTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = "Password",
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // With a null refusal neither the spacer nor the text is drawn, so the button sits 28dp
        // below the password field.
        refusal?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = AdTheme.colors.warning, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(28.dp))
        // The email is trimmed and the password is sent exactly as typed. Likewise, an email of
        // only spaces keeps the button disabled, but a password of only spaces enables it. While
        // `busy`, the label changes and the button stays disabled, which blocks a second submit.
        AdButton(
            label = if (busy) "Signing in…" else "Sign in",
            onClick = { onSignIn(email.trim(), password) },
            modifier = Modifier.fillMaxWidth(),
            level = ButtonLevel.PRIMARY,
            enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
        )
    }
}
