/*
 * Builds the editor's Material3 top bar. Tapping the title column calls onEditEstimateMeta, and
 * the arrow calls onNavigateBack. The share icon opens a dropdown whose entries call onSharePdf,
 * onShareImage or onSignOut. The subtitle maps SaveStatus to a label and appends grandTotal when
 * items is not empty. The only state held here is whether the dropdown is open.
 */
package com.example.masterplan.ui.screens.estimate

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.theme.errorRed
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.utils.formatMoneyFull
import com.example.masterplan.viewmodel.SaveStatus

/**
 * Верхняя панель редактора: название (нажатие открывает название и адрес), статус сохранения,
 * итог и меню «Поделиться» (PDF / фото).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EstimateTopBar(
    estimateName: String,
    saveStatus: SaveStatus,
    onEditEstimateMeta: () -> Unit,
    onNavigateBack: () -> Unit,
    onSharePdf: () -> Unit,
    onShareImage: () -> Unit,
    grandTotal: Double = 0.0,
    items: List<EstimateItem> = emptyList(),
    onSignOut: () -> Unit = {}
) {
    // remember keeps the open flag across recompositions. It starts closed and goes back to closed
    // if the bar leaves composition.
    var showShareMenu by remember { mutableStateOf(false) }
    // This when is an expression with no else branch, so it covers every SaveStatus value. Any new
    // value must get a label here before the code compiles.
    val statusText = when (saveStatus) {
        SaveStatus.SYNCED -> "Сохранено"
        SaveStatus.SAVING -> "Сохранение..."
        SaveStatus.ERROR -> "Ошибка сохранения"
    }
    TopAppBar(
        title = {
            Column(Modifier.clickable(onClick = onEditEstimateMeta)) {
                Text(estimateName, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // items is checked only for emptiness, and the total is grandTotal exactly as
                // passed. For example, SYNCED with items and a grandTotal of 1500.0 gives
                // "Сохранено · 1 500 ₽". The text turns red only for ERROR.
                Text(
                    if (items.isEmpty()) statusText else "$statusText · ${formatMoneyFull(grandTotal)}",
                    color = if (saveStatus == SaveStatus.ERROR) errorRed else textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = textPrimary)
            }
        },
        actions = {
            IconButton(onClick = { showShareMenu = true }) {
                Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = textPrimary)
            }
            DropdownMenu(expanded = showShareMenu, onDismissRequest = { showShareMenu = false }) {
                // Each entry clears the open flag before calling its callback, so the menu is
                // closed by the time the action runs.
                DropdownMenuItem(text = { Text("Отправить PDF") }, onClick = { showShareMenu = false; onSharePdf() })
                DropdownMenuItem(text = { Text("Отправить фото") }, onClick = { showShareMenu = false; onShareImage() })
                // onSignOut defaults to an empty lambda, so callers that don't pass it get an
                // entry that only closes the menu.
                DropdownMenuItem(text = { Text("Выйти из аккаунта") }, onClick = { showShareMenu = false; onSignOut() })
            }
        }
    )
}
