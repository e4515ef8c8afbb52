/*
 * Dialogs for adding and renaming an estimate section, both built on the private
 * SectionNameDialog. The add dialog starts with an empty name and never offers deletion. The
 * rename dialog starts with the current name and passes a delete callback only when canBeDeleted
 * is true. SectionNameDialog keeps the edited name in local state and hands it to the save
 * callback trimmed.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.masterplan.ui.theme.errorRed
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary

/**
 * The initial name is empty, so Сохранить stays disabled until something non-blank is typed.
 */
@Composable
fun AddSectionDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) =
    SectionNameDialog("Новый раздел", "", onDismiss, onConfirm)

/** Переименование раздела; кнопка удаления только если раздел не последний. */
@Composable
fun RenameSectionDialog(
    currentName: String,
    canBeDeleted: Boolean,
    onDismiss: () -> Unit,
    onConfirmRename: (String) -> Unit,
    onRequestDelete: () -> Unit
) = SectionNameDialog("Раздел", currentName, onDismiss, onConfirmRename, if (canBeDeleted) onRequestDelete else null)

/**
 * onDelete also acts as the switch for the delete button: null hides the button, so no separate
 * flag is needed.
 */
@Composable
private fun SectionNameDialog(
    title: String,
    initialName: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // initialName is read only when the dialog enters composition. If it changes while the dialog
    // is shown, the field is not reset.
    var name by remember { mutableStateOf(initialName) }
    // Save passes name.trim(), so "  Kitchen  " arrives as "Kitchen". A name made only of spaces
    // cannot be saved, because the button is disabled for blank text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            Button(
                onClick = { onSave(name.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
            ) {
                Text("Сохранить")
            }
        },
        dismissButton = {
            Column {
                // Placing the buttons in a Column stacks delete above Cancel, each at full width,
                // instead of in one row.
                if (onDelete != null) {
                    // This button only reports the request. It neither asks for confirmation nor
                    // closes the dialog, leaving both to the caller.
                    TextButton(
                        onClick = onDelete,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = errorRed)
                    ) {
                        Text("Удалить раздел")
                    }
                }
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(contentColor = textSecondary)
                ) {
                    Text("Отмена")
                }
            }
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название раздела") },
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
        modifier = Modifier.fillMaxWidth(0.95f).padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}
