package ca.braladex.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ca.braladex.crm.NewPersonDraft
import ca.braladex.crm.PeopleState
import ca.braladex.crm.PersonCardState
import ca.braladex.crm.data.DepartmentDto
import ca.braladex.crm.data.PermissionSpecDto
import ca.braladex.crm.data.PersonDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

// Parts of the People screens: the list's rows and rules, the person card's rows, and the fields
// of a new account.

/** A department nobody active heads: what waits on its head has nobody to go to. */
@Composable
fun HeadlessRow(department: DepartmentDto) {
    // The warning container runs the full width, so the row stands apart from the people rows
    // under it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(AdTheme.colors.warningContainer)
            .padding(horizontal = AdDimens.gutter, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AdIcon(AdIcon.ALERT, tint = AdTheme.colors.warning)
        Text(
            "${department.label} has no active head. Mark one on their card.",
            style = MaterialTheme.typography.bodyMedium,
            color = AdTheme.colors.warning,
        )
    }
}

/** The hairline that opens the people list under any headless-department warnings. */
@Composable
fun TopRule() {
    // The outline colour is stronger than the outlineVariant of ListEdge, so this rule reads as
    // the start of the list.
    HorizontalDivider(thickness = AdDimens.hairline, color = MaterialTheme.colorScheme.outline)
}

/** The rule rights follow, said once under the list and under a card's rights. */
@Composable
fun RuleItem() {
    Text(
        "A person starts with the rights of their role. Every right is checked by the server on each " +
            "action, so a change here holds from their next step.",
        modifier = Modifier.padding(horizontal = AdDimens.gutter, vertical = 16.dp),
        style = MaterialTheme.typography.bodySmall,
        color = AdTheme.colors.textSecondary,
    )
}

/** Marks a switched-off account in the list. */
@Composable
fun InactiveLabel() {
    Text(
        "Switched off",
        style = MaterialTheme.typography.labelMedium,
        color = AdTheme.colors.textSecondary,
        maxLines = 1,
    )
}

/** One right on a person's card, ticked while it is picked; nothing changes while a save runs. */
@Composable
fun RightRow(spec: PermissionSpecDto, card: PersonCardState, onToggle: (String) -> Unit) {
    // checked follows card.picked, the keys ticked on the card, not rights read from the person.
    // Rows are disabled while card.saving, so no tick lands during a save.
    TickRow(
        checked = spec.key in card.picked,
        enabled = !card.saving,
        label = spec.label,
        means = spec.means,
        onToggle = { onToggle(spec.key) },
    )
}

/** A label and its consequence beside a switch; the whole row toggles it. */
@Composable
private fun ToggleLine(
    label: String,
    means: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // toggleable comes before defaultMinSize and padding, so the whole padded row, at least
    // rowMinHeight tall, is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .defaultMinSize(minHeight = AdDimens.rowMinHeight)
            .padding(horizontal = AdDimens.gutter, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                label,
                style = MaterialTheme.typography.labelLarge,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else AdTheme.colors.disabledContent,
            )
            // A blank means adds no second line.
            if (means.isNotBlank()) {
                Text(means, style = MaterialTheme.typography.bodySmall, color = AdTheme.colors.textSecondary)
            }
        }
        // The row carries the click and the semantics; the switch only shows the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedTrackColor = MaterialTheme.colorScheme.primary,
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                uncheckedTrackColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                uncheckedThumbColor = AdTheme.colors.textSecondary,
                uncheckedBorderColor = AdTheme.colors.textSecondary,
            ),
        )
    }
}

/**
 * Whether the person heads their department. Saved at once through onDepartment with the same
 * department, so it needs a connection and a department to head.
 */
@Composable
fun HeadToggle(
    person: PersonDto,
    card: PersonCardState,
    online: Boolean,
    onDepartment: (String?, Boolean) -> Unit,
) {
    // Read once, so the message, the enabled flag and the callback all see the same department.
    val department = person.department
    // The department is passed back unchanged, so the call only flips the head flag; whenever the
    // row is enabled it is non-null.
    ToggleLine(
        label = "Heads the department",
        means = when {
            // Order matters: with no department this message wins, even for a switched-off
            // account.
            department == null -> "Pick a department first."
            // A switched-off person can still be marked head when online with a department; only
            // the message changes, enabled ignores isActive.
            !person.isActive -> "A switched-off account does not count as a head."
            else -> "What waits on the head of the department goes to them."
        },
        checked = person.isDepartmentHead,
        enabled = online && department != null && !card.saving,
        onChange = { head -> onDepartment(department, head) },
    )
}

/** Switches someone else's account on or off; a switched-off account cannot sign in. */
@Composable
fun SwitchRow(
    person: PersonDto,
    onSwitch: (Boolean) -> Unit,
    card: PersonCardState,
    online: Boolean,
) {
    // Label and switch follow person.isActive, the saved state, so the switch moves only once a
    // changed person is passed in.
    ToggleLine(
        label = if (person.isActive) "Account is on" else "Account is off",
        means = if (person.isActive) {
            "Switching it off stops them signing in. Their history stays."
        } else {
            "They cannot sign in until it is switched on again."
        },
        checked = person.isActive,
        enabled = online && !card.saving,
        onChange = onSwitch,
    )
}

/**
 * Each word is capitalised, as names are typed; Next moves focus onward.
 */
@Composable
fun NameField(draft: NewPersonDraft, onName: (String) -> Unit) {
    AdTextField(
        value = draft.name,
        onValueChange = onName,
        modifier = Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(bottom = 14.dp),
        label = "Name",
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
    )
}

/** The email is also what they sign in with. */
@Composable
fun EmailField(draft: NewPersonDraft, onEmail: (String) -> Unit) {
    // The email keyboard is asked for, with Next to move on.
    AdTextField(
        value = draft.email,
        onValueChange = onEmail,
        modifier = Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(bottom = 14.dp),
        label = "Email \u2014 they sign in with it",
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
    )
}

/**
 * The starting password, shown as typed: it is told to the person once the account is made. The
 * note counts towards [NewPersonDraft.MIN_PASSWORD].
 */
@Composable
fun PasswordField(draft: NewPersonDraft, onPassword: (String) -> Unit) {
    // The hint counts live: with 5 typed and a minimum of 8 it reads "At least 8 characters — 5 so
    // far." A length equal to the minimum counts as long enough.
    AdTextField(
        value = draft.password,
        onValueChange = onPassword,
        modifier = Modifier.fillMaxWidth().padding(horizontal = AdDimens.gutter).padding(bottom = 14.dp),
        label = "Starting password",
        hint = if (draft.password.length < NewPersonDraft.MIN_PASSWORD) {
            "At least ${NewPersonDraft.MIN_PASSWORD} characters \u2014 ${draft.password.length} so far."
        } else {
            "Long enough. They should change it after the first sign-in."
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
    )
}

/**
 * The capabilities the chosen role can take, each ticked on or off; nothing changes while the
 * account is being created.
 */
@Composable
fun CapabilitiesField(view: PeopleState, draft: NewPersonDraft, onCapability: (String) -> Unit) {
    // Bottom padding of 14.dp matches the other new-account fields.
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Box(Modifier.padding(horizontal = AdDimens.gutter).padding(bottom = 6.dp)) {
            FieldCaption("What else they can do")
        }
        // Only keys offered by view.capabilities get a row; ticks are read from
        // draft.capabilities. Rows lock while draft.saving.
        view.capabilities.forEach { capability ->
            TickRow(
                checked = capability.key in draft.capabilities,
                enabled = !draft.saving,
                label = capability.label,
                means = capability.means,
                onToggle = { onCapability(capability.key) },
            )
        }
    }
}

/** The sign-in details of a made account, as the draft holds them: (email, password), in monospace. */
@Composable
fun CredentialsBlock(made: Pair<String, String>) {
    // Pair order is fixed: first is the email, second the password.
    val (email, password) = made
    KeyValueRow("Email", email, mono = true)
    KeyValueRow("Password", password, mono = true)
}
