/*
 * Shows a confirmation dialog for a deletion, with a title and message from the caller. The red
 * button reports onConfirm. Both Cancel and a dismiss request, such as a tap outside or back,
 * report onDismiss.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.errorRed
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

@Composable
fun DeleteConfirmationDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The dialog never hides itself. It stays on screen as long as the caller keeps composing it,
    // so onConfirm and onDismiss must change the state that shows it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary) },
        text = { Text(message, color = textSecondary) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = errorRed)
            ) {
                Text("Удалить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = textSecondary)) {
                Text("Отмена")
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White
    )
}
