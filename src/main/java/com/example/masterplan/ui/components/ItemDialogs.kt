/*
 * Dialogs that ask for a new quantity or price for an estimate item. Both public wrappers show the
 * current value only in the field label. Each hands onConfirm a copy of the item in which only
 * that one field is replaced. NumberDialog holds the typed text, parses it again on every
 * recomposition, and moves focus into the field once when it is first shown.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.utils.formatMoneySimple
import com.example.masterplan.utils.formatQuantity

/**
 * The field starts empty. The old quantity appears only as formatQuantity's text in the label, and
 * every other field of the item is kept through copy.
 */
@Composable
fun EditQuantityDialog(item: EstimateItem, onDismiss: () -> Unit, onConfirm: (EstimateItem) -> Unit) =
    NumberDialog("Количество: ${formatQuantity(item.quantity)}", onDismiss) { onConfirm(item.copy(quantity = it)) }

/**
 * Works the same way as the quantity dialog, but replaces price and formats the old value with
 * formatMoneySimple.
 */
@Composable
fun EditPriceDialog(item: EstimateItem, onDismiss: () -> Unit, onConfirm: (EstimateItem) -> Unit) =
    NumberDialog("Цена: ${formatMoneySimple(item.price)}", onDismiss) { onConfirm(item.copy(price = it)) }

/** Поле для числа; "2,5" и "2.5" читаются одинаково, Сохранить заблокирована, пока число не прочитано. */
@Composable
private fun NumberDialog(label: String, onDismiss: () -> Unit, onSave: (Double) -> Unit) {
    // The text is remembered for this dialog instance and starts empty each time the dialog enters
    // composition.
    var text by remember { mutableStateOf("") }
    // Recomputed on every recomposition. For example, " 3,75 " is trimmed, becomes "3.75" and
    // parses to 3.75. Input such as "", "abc", "Infinity" or "NaN" gives null. A negative input
    // such as "-2" parses to -2.0 and is accepted.
    val value = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
    // Remembered so that the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }

    // Сохранить hands the parsed Double to onSave and does not close the dialog itself; the caller
    // decides when it disappears.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { value?.let(onSave) },
                modifier = Modifier.fillMaxWidth(),
                enabled = value != null,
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
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = { Text(label) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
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

    // Keyed on Unit, so it runs once after the dialog enters composition. It moves focus into the
    // field, so the user can type without tapping it first.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
