/*
 * Supplies a lazy-list item, called like a composable lambda with a scope, a composer and a
 * changed mask, that draws a 4 dp spacer and a full-width outlined button for a blank estimate. A
 * click asks the view model to create a new estimate and passes it a callback that navigates to
 * the edit screen.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.viewmodel.EstimatesViewModel

// Элемент списка с кнопкой создания пустой сметы.
internal class CreateEstimateItem(
    private val viewModel: EstimatesViewModel,
    private val onNavigateToEditScreen: () -> Unit,
    private val categoryIconConfig: Pair<ImageVector, Color>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    /**
     * The click handler is remembered with viewModel and onNavigateToEditScreen as keys, so
     * recompositions reuse one lambda until either changes. The label is built from the same icon
     * pair and invoked directly with currentComposer and a changed mask of 0; since 0 and 0x11 is
     * 0, not 16, the label never takes its own skip path.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(4.dp))
        OutlinedButton(
            onClick = remember(viewModel, onNavigateToEditScreen) {
                { viewModel.createNewEstimate { onNavigateToEditScreen() } }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = primaryBlue
            ),
            border = BorderStroke(1.dp, primaryBlue),
            content = { CreateEstimateLabel(categoryIconConfig)(this, currentComposer, 0) }
        )
    }

    // Тело элемента выполняется с composer, переданным вызывающим кодом.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped only when changed masked with 0x11 is exactly 16 and the composer is
        // skipping: changed = 0x10 skips, while 0x11 or 0 runs the content.
        if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        composableBody<(LazyItemScope, Composer, Int) -> Unit>(content)(lazyItemScope, composer, changed)
    }
}
