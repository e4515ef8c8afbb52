/*
 * Shows a horizontally scrolling row of pill-shaped section tabs and highlights the one whose
 * title equals activeSection. Taps and long presses only report the tab's title through the
 * callbacks, so the caller must pass the new activeSection back for the highlight to move. Tab
 * colors cycle through tabColors by position.
 */
package com.example.masterplan.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SectionTabs(
    sections: List<String>,
    activeSection: String,
    tabColors: List<Color>,
    onSectionSelected: (String) -> Unit,
    onSectionLongClick: (String) -> Unit
) {
    val listState = rememberLazyListState()
    // Scroll the active tab into view whenever it changes
    LaunchedEffect(activeSection) {
        // indexOf gives -1 for an unknown title, so nothing scrolls. With duplicate titles it
        // scrolls only to the first, though every duplicate is highlighted.
        val index = sections.indexOf(activeSection)
        if (index >= 0) {
            listState.animateScrollToItem(index)
        }
    }

    LazyRow(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        state = listState
    ) {
        itemsIndexed(sections) { index, title ->
            val isSelected = title == activeSection
            // Colors wrap by index: with 3 colors, tab 4 uses tabColors[1]. An empty list falls
            // back to the theme color, and the color only shows while the tab is selected.
            val containerColor = if (tabColors.isNotEmpty()) tabColors[index % tabColors.size] else MaterialTheme.colorScheme.secondaryContainer
            val contentAlpha = if (isSelected) 1f else 0.7f

            // The outer padding spaces the pills apart, and the padding after the click handler
            // keeps the inner spacing touchable.
            Box(
                modifier = Modifier.padding(horizontal = 4.dp).background(if (isSelected) containerColor else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
                    .combinedClickable(onClick = { onSectionSelected(title) }, onLongClick = { onSectionLongClick(title) })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(title, color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha), fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
