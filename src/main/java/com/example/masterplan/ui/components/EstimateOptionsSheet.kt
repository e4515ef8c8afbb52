/*
 * Opens a modal bottom sheet headed by the estimate's name and lists actions as rows, each wired
 * to its own callback. Open, PDF sharing and image sharing are always listed; duplicate and delete
 * depend on their flags. OptionRow draws every row and uses one color for both icon and text,
 * which is how delete stands out in red. Tapping a row does not call onDismiss here, so closing
 * the sheet is left to each callback.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.theme.errorRed
import com.example.masterplan.ui.theme.textPrimary

/** Действия над сохранённой сметой; showDuplicate и showDelete прячут или показывают свои пункты. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EstimateOptionsSheet(
    estimate: SavedEstimate,
    showDuplicate: Boolean,
    showDelete: Boolean,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onSharePdf: () -> Unit,
    onShareImage: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        // Bottom padding keeps the last row clear of the lower edge of the sheet.
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            Text(estimate.name, color = textPrimary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            OptionRow(Icons.Default.Edit, "Открыть", textPrimary, onOpen)
            OptionRow(Icons.Default.PictureAsPdf, "Поделиться PDF", textPrimary, onSharePdf)
            OptionRow(Icons.Default.Image, "Поделиться фото", textPrimary, onShareImage)
            // Rows are added in a fixed order. Hiding duplicate therefore moves delete up,
            // directly under the share rows.
            if (showDuplicate) OptionRow(Icons.Default.ContentCopy, "Дублировать", textPrimary, onDuplicate)
            if (showDelete) OptionRow(Icons.Default.Delete, "Удалить", errorRed, onDelete)
        }
    }
}

/**
 * One tappable row with a fixed height of 52dp; the given color tints both the icon and the label.
 */
@Composable
private fun OptionRow(icon: ImageVector, text: String, color: Color, onClick: () -> Unit) {
    // clickable comes before the horizontal padding, so taps in the 24dp side margins also trigger
    // onClick.
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp).clickable(onClick = onClick).padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = color)
        Spacer(Modifier.width(16.dp))
        Text(text, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}
