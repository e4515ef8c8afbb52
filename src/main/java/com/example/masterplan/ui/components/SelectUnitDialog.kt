/*
 * Shows a dialog that lists unit names and lets the user pick one for an estimate item. Tapping a
 * unit passes a copy of the item with that unit to onSave. Cancel, or dismissing the dialog, calls
 * onDismiss with nothing changed.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

/**
 * The dialog keeps no visibility state of its own, so the caller must stop composing it from both
 * onSave and onDismiss for it to close.
 */
@Composable
fun SelectUnitDialog(item: EstimateItem, availableUnits: List<String>, onDismiss: () -> Unit, onSave: (EstimateItem) -> Unit) {
    // The confirm slot is left empty because picking a unit saves straight away. Turning off the
    // platform default width further down lets the 95% width take effect.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, dismissButton = {
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, Color(0xFFD1D5DB)), colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = textPrimary)) { Text("Cancel", style = MaterialTheme.typography.bodyLarge) }
    }, title = { Text("Select Unit", style = MaterialTheme.typography.titleLarge) }, text = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The row and its radio button both save the same copy, so either can be tapped. A
            // unit is marked selected by plain string equality with item.unit. If item.unit is not
            // in the list, no button is selected, and a repeated name gives two selected rows.
            availableUnits.forEach { unit -> Row(modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(8.dp)).clickable { onSave(item.copy(unit = unit)) }.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = unit == item.unit, onClick = { onSave(item.copy(unit = unit)) }, colors = RadioButtonDefaults.colors(selectedColor = primaryBlue, unselectedColor = textSecondary)); Text(unit, style = MaterialTheme.typography.bodyLarge, color = textPrimary, modifier = Modifier.padding(start = 12.dp)) } }
            // This leaves a gap below the list, which also shows on its own when availableUnits is
            // empty.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }, containerColor = Color.White, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth(0.95f).padding(16.dp), properties = DialogProperties(usePlatformDefaultWidth = false))
}
