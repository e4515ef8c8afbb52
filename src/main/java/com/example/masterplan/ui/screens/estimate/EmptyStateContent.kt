/*
 * Shows the placeholder for an estimate that has no items: a title, a hint and a button whose
 * click goes straight to onEnterPricesClick. When the caller passes saved estimates, it also lists
 * up to three of them below as plain text rows. The composable keeps no state of its own, so what
 * it shows changes only with its parameters.
 */
package com.example.masterplan.ui.screens.estimate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textBody
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.utils.formatMoneyFull

/**
 * Пустая смета: кнопка «Ввести цены» и для справки несколько последних сохранённых смет.
 */
@Composable
fun EmptyStateContent(
    recentEstimates: List<SavedEstimate>,
    onEnterPricesClick: () -> Unit
) {
    // fillMaxSize together with Arrangement.Center keeps the whole block centred on the screen,
    // whether or not the recent list is shown.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Смета пока пуста", color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text("Добавьте позиции и укажите цены", color = textSecondary, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onEnterPricesClick, colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)) {
            Text("Ввести цены")
        }
        // The recent header and its spacer are drawn only when there is something to list, so an
        // empty list leaves just the prompt and the button.
        if (recentEstimates.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("Недавние сметы", color = textSecondary, style = MaterialTheme.typography.labelLarge)
            // take(3) keeps the first three in the caller's order, or fewer if the list is
            // shorter. Each row is one ellipsized, non-clickable line, for example "Кухня — 12
            // 345,5 ₽".
            recentEstimates.take(3).forEach { estimate ->
                Text(
                    "${estimate.name} — ${formatMoneyFull(estimate.totalAmount)}",
                    color = textBody,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
