/*
 * Draws the inside of the blank-estimate button in a row: a 20 dp icon tinted with the pair's
 * second element, an 8 dp gap and a semi-bold caption. Like the item that uses it, it is called
 * with a scope, a composer and a changed mask.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Содержимое кнопки [CreateEstimateItem]: иконка категории и подпись. */
internal class CreateEstimateLabel(
    private val categoryIconConfig: Pair<ImageVector, Color>
) : Function3<RowScope, Composer, Int, Unit> {

    /**
     * The pair is read on each run, with the first element as the vector and the second as the
     * tint. The icon has no content description, so only the caption names the action.
     */
    private val content: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = categoryIconConfig.first,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = categoryIconConfig.second
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Создать пустую смету",
            fontWeight = FontWeight.SemiBold
        )
    }

    // Тело кнопки выполняется с composer, переданным вызывающим кодом.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // With changed = 0, as CreateEstimateItem passes it, 0 and 0x11 is 0, so this check fails
        // and the content runs.
        if ((changed and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        composableBody<(RowScope, Composer, Int) -> Unit>(content)(rowScope, composer, changed)
    }
}
