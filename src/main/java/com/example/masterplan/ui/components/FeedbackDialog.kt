/*
 * Shows a modal feedback form where the user types a free-text message and either submits it or
 * closes the dialog. The typed text lives only in local composition state, so the caller receives
 * it solely through onSend. Submitting does not close the dialog; the caller must stop showing it,
 * through onDismiss handling or its own state, once the message has been handled.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary

/**
 * onSend receives the raw message, and onDismiss is shared by the cancel button and by outside-tap
 * or back-press dismissal.
 */
@Composable
fun FeedbackDialog(
    onDismiss: () -> Unit,
    onSend: (String) -> Unit
) {
    // Remembered across recompositions but reset whenever the dialog leaves composition. Starting
    // empty keeps the send button disabled until the user enters visible text.
    var message by remember { mutableStateOf("") }

    // Turning off the platform default width lets the fillMaxWidth(0.95f) modifier below set the
    // dialog width instead of the platform's narrower fixed width.
    val properties = DialogProperties(
        usePlatformDefaultWidth = false
    )

    // onDismissRequest fires on outside taps and back presses, so those paths behave exactly like
    // the "Не сейчас" button.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = properties,
        containerColor = Color.White,
        shape = RoundedCornerShape(16.dp),

        modifier = Modifier
            .fillMaxWidth(0.95f)
            .padding(16.dp),

        title = { Text("Обратная связь") },
        icon = null,
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The explanatory text uses the secondary text color so that the input field and
                // buttons stand out.
                Text(
                    text = "Ваши отзывы помогают нам развивать приложение. Если вы нашли ошибку или у вас есть идея для новой функции — напишите нам. Мы внимательно изучаем каждое обращение.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )

                // Separates the explanation from the input field.
                Spacer(Modifier.height(16.dp))

                // Each keystroke replaces message, and the resulting recomposition updates the
                // send button's enabled state. The fixed 150dp height leaves room for multi-line
                // input.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryBlue,
                        unfocusedBorderColor = Color.Gray.copy(alpha = 0.5f),
                        cursorColor = primaryBlue,
                        focusedLabelColor = primaryBlue
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),

                    label = { Text("Текст сообщения") },
                    placeholder = { Text("Введите ваш текст") },
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { if (message.isNotBlank()) onSend(message) },
                enabled = message.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryBlue
                ),
            ) {
                // Sending is enabled only when message has a non-whitespace character, so "   "
                // keeps it disabled. The click handler repeats the check and passes the text
                // unchanged, including any surrounding spaces.
                Text("Отправить")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = textSecondary
                )
            ) {
                // Closing does not clear message; it is discarded only when the dialog leaves
                // composition.
                Text("Не сейчас")
            }
        }
    )
}
