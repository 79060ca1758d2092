/*
 * Draws one lazy-list row with two single-line fields, phone and email, handed to FormPair as its
 * two slots. Each field shows the draft's current value and passes every edit straight to its own
 * callback, so the draft changes only when the caller updates it.
 */
package ca.braladex.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ca.braladex.crm.IntakeDraft

/**
 * Phone and email of a new client, side by side; both optional.
 */
internal class IntakeClientContactsItem(
    private val draft: IntakeDraft,
    private val onClientPhone: (String) -> Unit,
    private val onClientEmail: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        FormPair(
            {
                // Next on the keyboard moves on rather than submitting; the phone keyboard type
                // only narrows the keys and does not check the format.
                AdTextField(
                    value = draft.clientPhone,
                    onValueChange = onClientPhone,
                    label = "Phone",
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                )
            },
            {
                AdTextField(
                    value = draft.clientEmail,
                    onValueChange = onClientEmail,
                    label = "Email",
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                )
            },
        )
    }
}
