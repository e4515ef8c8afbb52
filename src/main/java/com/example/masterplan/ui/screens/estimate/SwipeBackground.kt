/*
 * Draws the layer that shows behind a swipe-to-dismiss row. For an end-to-start swipe it is a red
 * strip with a white delete icon at the right edge. Otherwise it is transparent and empty. It only
 * reads the state and does not remove anything.
 */
package com.example.masterplan.ui.screens.estimate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.errorRed

/**
 * Фон под строкой при свайпе влево: красная полоса с корзиной у правого края.
 */
@Composable
internal fun SwipeBackground(dismissState: SwipeToDismissBoxState) {
    // Only EndToStart counts here, so a start-to-end drag or a row at rest shows nothing.
    val isDeleting = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart
    // CenterEnd plus 16 dp of horizontal padding keeps the icon that far in from the right edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (isDeleting) errorRed else Color.Transparent)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        if (isDeleting) Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = Color.White)
    }
}
