/*
 * Shows a light-blue card about sync settings. It has a title, then the project code and the
 * interval in minutes, each only when set. A close button calls onDismiss.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

/** Карточка состояния синхронизации; крестик только скрывает её. */
@Composable
fun SyncStatusWidget(syncCode: String, syncInterval: Int, onDismiss: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEFF6FF))
    ) {
        // The row has no end padding, so the close button sits right at the card's right edge.
        Row(modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Sync, contentDescription = null, tint = primaryBlue)
            Spacer(Modifier.width(12.dp))
            // weight(1f) keeps the close button at the right edge however many text lines are
            // shown.
            Column(modifier = Modifier.weight(1f)) {
                Text("Синхронизация", color = textPrimary, fontWeight = FontWeight.SemiBold)
                // A blank code hides the project line completely rather than showing an empty
                // label.
                if (syncCode.isNotBlank()) Text("Проект: $syncCode", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                // Zero or negative intervals hide this line. For 15, it reads «Каждые 15 мин.».
                if (syncInterval > 0) Text("Каждые $syncInterval мин.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = "Скрыть", tint = textSecondary)
            }
        }
    }
}
