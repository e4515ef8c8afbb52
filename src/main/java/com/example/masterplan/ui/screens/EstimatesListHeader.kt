/*
 * Draws the heading above the chosen category's estimates: an 8 dp spacer, a divider, another 8 dp
 * spacer and a bold title. It is called like a composable lambda and uses the same mask test as
 * the other items.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.textSecondary

// Заголовок списка смет выбранной категории.
internal class EstimatesListHeader(
    private val selectedCategory: State<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    /**
     * The State object is kept rather than its string, and it is handed to selectedCategoryName on
     * each run, so the title is built at composition time. textAlign = null leaves the alignment
     * to the titleMedium style.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider(color = dividerGray)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Мои сметы (" + selectedCategoryName(selectedCategory) + ")",
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = textSecondary,
            textAlign = null,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }

    // Тело заголовка выполняется с composer, переданным вызывающим кодом.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        // With a mask of 0x10 and a skipping composer, the previously composed header is kept.
        if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        composableBody<(LazyItemScope, Composer, Int) -> Unit>(content)(lazyItemScope, composer, changed)
    }
}
