/*
 * Shows a modal dialog for renaming an estimate item. The user types a new name into a single-line
 * field, and the save button passes a copy of the item with that text to onSave. Cancel, or
 * dismissing the dialog, calls onDismiss. The field starts empty rather than prefilled; tapping
 * the label, which shows the current name, copies that name into the field. Focus moves to the
 * field once, when the dialog first appears.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary

/**
 * Keeps no visibility state of its own, so the dialog stays on screen until the caller stops
 * composing it, for example from onSave or onDismiss.
 */
@Composable
fun EditNameDialog(
    item: EstimateItem,
    onDismiss: () -> Unit,
    onSave: (EstimateItem) -> Unit
) {
    // Remembered without a key, so the typed text survives recomposition, but a different item
    // passed in later does not reset it. Because it starts empty, save stays disabled until the
    // text is not blank. For example, "  " keeps it disabled. The text is saved untrimmed, so "
    // Wall " keeps its spaces.
    var textFieldValue by remember { mutableStateOf(TextFieldValue("", TextRange.Zero)) }
    val focusRequester = remember { FocusRequester() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSave(item.copy(name = textFieldValue.text)) // Сохраняем текущее значение
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = textFieldValue.text.isNotBlank(), // Блокируем кнопку, если поле пустое
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
            ) {
                Text("Сохранить")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(contentColor = textSecondary)
            ) {
                Text("Отмена")
            }
        },
        text = {
            OutlinedTextField(
                value = textFieldValue,
                onValueChange = { textFieldValue = it },
                modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
                label = {
                    Text(
                        text = "Позиция: ${item.name}",
                        modifier = Modifier.clickable {
                            // Replaces both text and selection: a collapsed range at the name's
                            // length puts the cursor after the last character. For example, "Wall"
                            // gets the cursor at index 4, so the user can keep typing.
                            textFieldValue = TextFieldValue(
                                text = item.name,
                                selection = TextRange(item.name.length)
                            )
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryBlue,
                    unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                    cursorColor = primaryBlue,
                    focusedLabelColor = primaryBlue,
                    unfocusedLabelColor = textSecondary
                )
            )
        },
        modifier = Modifier
            .fillMaxWidth(0.95f)
            .padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )

    // Keyed on Unit, so it runs once when the dialog enters composition, not on each keystroke's
    // recomposition, and typing never re-requests focus.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
