/*
 * Shows a centered placeholder for places where a list is empty: a large neutral icon, a bold
 * title and a centered message, spaced 8dp apart.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

@Composable
fun EmptyState(title: String, message: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is appended to the caller's modifier, so it applies after anything the caller
    // passes. Horizontal centering relies on that full width.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon has no content description, so accessibility services read only the two texts.
        Icon(Icons.Default.Description, contentDescription = null, tint = dividerGray, modifier = Modifier.size(64.dp))
        Text(title, color = textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // TextAlign.Center matters when a message wraps onto several lines. The column's alignment
        // only centers the text block as a whole.
        Text(message, color = textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}
