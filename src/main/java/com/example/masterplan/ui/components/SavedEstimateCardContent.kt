/*
 * Lays out one row for a saved estimate. On the left is an icon tile in the caller's accent color.
 * In the middle is a text column with the name, an optional address, and a line with the date and
 * total. On the right is an options button that only calls onOptionsClick. The row has no click
 * handler of its own, so taps elsewhere on it must be handled by the caller's container.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.utils.formatMoneyFull
import java.text.SimpleDateFormat
import java.util.Locale

/** Иконка категории, название, адрес, дата и сумма сметы, кнопка опций. */
@Composable
fun SavedEstimateCardContent(estimate: SavedEstimate, onOptionsClick: () -> Unit, accentColor: Color, icon: ImageVector) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The tile fill is the accent color at 12% opacity, while the icon uses the same color at
        // full strength, so one color serves both.
        Box(
            modifier = Modifier.size(44.dp).background(accentColor.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = accentColor)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left between the fixed tile and the options
        // button. With maxLines 1 and ellipsis, long names and addresses are cut short instead of
        // pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            // ifBlank also catches names made only of spaces, which then show the placeholder.
            Text(estimate.name.ifBlank { "Без названия" }, color = textPrimary, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // A blank address drops the whole line, so the card becomes one text line shorter.
            if (estimate.address.isNotBlank()) {
                Text(estimate.address, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
            }
            // The date is printed as two-digit day, two-digit month and four-digit year, separated
            // by dots. It is joined to the formatMoneyFull total by a middle dot. A new
            // SimpleDateFormat is created on each recomposition.
            Text(
                "${SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(estimate.date)} · ${formatMoneyFull(estimate.totalAmount)}",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        IconButton(onClick = onOptionsClick) {
            Icon(Icons.Default.MoreVert, contentDescription = "Опции", tint = textSecondary)
        }
    }
}
