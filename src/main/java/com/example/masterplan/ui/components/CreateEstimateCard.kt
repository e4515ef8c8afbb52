/*
 * Draws a full-width card with a blue border that calls onClick when tapped. An optional row of
 * test buttons can sit under it. The caller chooses the icon and may pass its own content instead
 * of the default label. The test row appears only when showTestButton is true, and each of its
 * buttons passes its own fixed count to onTestClick.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary

/** Кнопка «Создать смету»; content заменяет подпись, тестовые кнопки создают смету из N позиций. */
@Composable
fun CreateEstimateCard(
    onClick: () -> Unit,
    onTestClick: (Int) -> Unit,
    content: (@Composable () -> Unit)?,
    icon: ImageVector,
    showTestButton: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // clickable is chained after fillMaxWidth, so the whole width of the card reacts to a tap,
        // not only the icon and label.
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, primaryBlue)
        ) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = primaryBlue)
                Spacer(Modifier.width(12.dp))
                // A non-null content slot replaces only the default text; the icon and spacer are
                // drawn in both cases.
                if (content != null) content()
                else Text("Создать смету", color = primaryBlue, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
        }
        // When the flag is false nothing is emitted below the card, so the column is exactly as
        // tall as the card.
        if (showTestButton) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button is built for each value in this list. Tapping the second one, for
                // example, calls onTestClick(50). Adding a value here adds a button with no other
                // change needed.
                listOf(10, 50).forEach { count ->
                    TextButton(onClick = { onTestClick(count) }) { Text("Тест ($count поз.)", color = textSecondary) }
                }
            }
        }
    }
}
