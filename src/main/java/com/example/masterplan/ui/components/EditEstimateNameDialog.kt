/*
 * Shows a dialog for editing an estimate's name and address, keeping both texts in local
 * remembered state seeded once from the initial values. Save trims both texts and passes them to
 * onSave together with initialCategory, unchanged. Save stays disabled while the name is blank, so
 * "   " cannot be saved, while " Дом " is saved as "Дом". After the dialog first composes, focus
 * moves to the name field through the shared FocusRequester.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.masterplan.R
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary

/**
 * The dialog never hides itself. It stays on screen for as long as the caller keeps composing it,
 * so the caller must stop showing it after onDismiss or onSave.
 */
@Composable
fun EditEstimateNameDialog(
    initialName: String,
    initialAddress: String,
    initialCategory: String = "Софт электрика",
    // Not used by the dialog yet; the category is passed through unchanged.
    categories: List<String>,
    onDismiss: () -> Unit,
    onSave: (name: String, address: String, category: String) -> Unit
) {
    // The collapsed TextRange at the text length puts the caret after the last character. For
    // example, "Кухня" (5 chars) starts with the caret at 5. remember has no keys, so a new
    // initialName passed while the dialog is still composed does not reset the field.
    var nameField by remember { mutableStateOf(TextFieldValue(initialName, TextRange(initialName.length))) }
    // The address is seeded the same way, with the caret placed at its end.
    var addressField by remember { mutableStateOf(TextFieldValue(initialAddress, TextRange(initialAddress.length))) }

    // The FocusRequester is remembered so that the instance attached to the name field is the same
    // one the effect below asks for focus.
    val focusRequester = remember { FocusRequester() }

    // usePlatformDefaultWidth = false turns off the platform's fixed dialog width. Without it, the
    // 0.95f width fraction in the modifier would not take effect.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxWidth(0.95f)
            .padding(16.dp),
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = textSecondary
                )
            ) {
                // Cancelling only calls onDismiss. Any edits are dropped with the dialog's local
                // state and never reach the caller.
                Text(stringResource(R.string.estimate_name_dialog_cancel))
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(nameField.text.trim(), addressField.text.trim(), initialCategory) }, // Используем initialCategory, т.к. нет UI для выбора
                enabled = nameField.text.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryBlue
                )
            ) {
                // Save sends the trimmed texts, so trailing spaces typed by the user are not
                // stored.
                Text(stringResource(R.string.estimate_name_dialog_save))
            }
        },
        title = { Text(stringResource(R.string.estimate_name_dialog_title), style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                // The name field is the only field with the focus modifier, so it receives the
                // initial focus. singleLine keeps line breaks out of the name.
                OutlinedTextField(
                    value = nameField,
                    onValueChange = { nameField = it },
                    label = { Text(stringResource(R.string.estimate_name_dialog_label_name)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = primaryBlue,
                        focusedBorderColor = primaryBlue,
                        unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                        focusedLabelColor = primaryBlue
                    ),
                    singleLine = true
                )
                // The spacer separates the two fields vertically.
                Spacer(modifier = Modifier.height(12.dp))
                // The address has no check. An empty or all-space address is passed to onSave as
                // an empty string.
                OutlinedTextField(
                    value = addressField,
                    onValueChange = { addressField = it },
                    label = { Text(stringResource(R.string.estimate_name_dialog_label_address)) },
                    placeholder = { Text(stringResource(R.string.estimate_name_dialog_placeholder_address)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = primaryBlue,
                        focusedBorderColor = primaryBlue,
                        unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                        focusedLabelColor = primaryBlue
                    ),
                    singleLine = true
                )
            }
        },
        containerColor = Color.White,
        shape = RoundedCornerShape(16.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
    // The Unit key makes the focus request run once, when the dialog enters composition. It does
    // not run again on recompositions caused by typing.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
