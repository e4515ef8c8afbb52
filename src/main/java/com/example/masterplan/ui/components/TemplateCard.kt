/*
 * Shows a tappable card for an estimate template, with its name above a line that counts its
 * items. Tapping anywhere on the card calls onClick.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.EstimateTemplate
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

/** Шаблон сервера: нажатие создаёт смету из него. */
@Composable
fun TemplateCard(template: EstimateTemplate, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clickable is appended to the caller's modifier, so the caller's size and placement apply
    // first and the whole card area reacts to taps.
    Card(
        shape = RoundedCornerShape(12.dp),
        modifier = modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ContentCopy, contentDescription = null, tint = primaryBlue)
            Spacer(Modifier.width(12.dp))
            Column {
                // The name has no line limit, so a long template name wraps and makes the card
                // taller.
                Text(template.name, color = textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // The count is the size of template.items. For example, a template with 12 items
                // shows «Шаблон · 12 поз.».
                Text("Шаблон · ${template.items.size} поз.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
