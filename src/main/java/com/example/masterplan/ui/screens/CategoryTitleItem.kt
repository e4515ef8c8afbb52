/*
 * Shows the heading of the template list, with the selected category in parentheses after the
 * fixed label, so "Plumbing" yields "Шаблоны (Plumbing)". It is bold, in the secondary text
 * colour, and inset slightly at the start and bottom.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.textSecondary

@Composable
fun LazyItemScope.CategoryTitleItem(selectedCategory: String) {
    Text(
            text = "Шаблоны ($selectedCategory)",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = textSecondary,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
    )
}
