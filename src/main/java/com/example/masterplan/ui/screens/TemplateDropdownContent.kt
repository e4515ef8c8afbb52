/*
 * Fills a template's dropdown menu with three items: open in the editor, create an estimate from
 * the template, and delete it. Each item's text and icon come from helper functions, and each
 * click handler is an action object that also receives templateMenuExpanded. The object is called
 * like a composable lambda with a column scope, a composer and a changed mask.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.masterplan.model.EstimateTemplate
import com.example.masterplan.viewmodel.EstimatesViewModel
import kotlinx.coroutines.CoroutineScope

// Содержимое выпадающего меню действий над шаблоном.
internal class TemplateDropdownContent(
    private val viewModel: EstimatesViewModel,
    private val template: EstimateTemplate,
    private val onNavigateToEditScreen: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val templateMenuExpanded: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    private val content: @Composable ColumnScope.() -> Unit = {
        DropdownMenuItem(
            text = openInEditorText(),
            onClick = remember(viewModel, template, onNavigateToEditScreen) {
                // This handler is remembered with viewModel, template and onNavigateToEditScreen
                // as keys, so a new action is built only when one of them changes.
                EditTemplate(viewModel, template, templateMenuExpanded, onNavigateToEditScreen)
            },
            leadingIcon = openInEditorIcon()
        )
        DropdownMenuItem(
            text = createEstimateText(),
            onClick = remember(template, scope, viewModel, context) {
                // This handler is rebuilt only when template, scope, viewModel or context changes.
                UseTemplate(template, templateMenuExpanded, scope, viewModel, context)
            },
            leadingIcon = createEstimateIcon()
        )
        DropdownMenuItem(
            text = deleteTemplateText(),
            onClick = remember(template, scope, viewModel, context) {
                // It has the same four keys as the item above, so both template actions are
                // recreated together.
                DeleteTemplate(template, templateMenuExpanded, scope, viewModel, context)
            },
            leadingIcon = deleteTemplateIcon()
        )
    }

    // Тело меню выполняется с composer, переданным вызывающим кодом.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        composableBody<(ColumnScope, Composer, Int) -> Unit>(content)(columnScope, composer, changed)
    }
}
