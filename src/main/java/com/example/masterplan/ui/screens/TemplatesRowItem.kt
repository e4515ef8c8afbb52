/*
 * Draws one lazy-list row that has a square button and a read-only category field that opens a
 * category dropdown. The button flips the templates-expanded flag, which is read from the
 * isTemplatesExpanded parameter and changed only through viewModel.setTemplatesExpanded. Dropdown
 * visibility lives in the caller-owned isDropdownExpanded state: the click overlay sets it, the
 * menu's dismiss clears it, and DropdownCategories also receives it. The row keeps no state of its
 * own, so every change shows only after the caller recomposes it with new values.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.viewmodel.EstimatesViewModel

/**
 * Takes the current category's icon and colour as a Pair. The second value tints the field's
 * leading icon while the field is disabled.
 */
@Composable
fun LazyItemScope.TemplatesRowItem(
        isTemplatesExpanded: Boolean,
        currentCategoryIconConfig: Pair<ImageVector, Color>,
        selectedCategory: String,
        isDropdownExpanded: MutableState<Boolean>,
        categories: List<String>,
        viewModel: EstimatesViewModel
) {
    Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
    ) {
        // The toggle sends the negation of the flag it was given and does not change that flag
        // itself. A true input asks the view model for false, and the icon updates only when a new
        // value is passed back in.
        Card(
                modifier = Modifier.size(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, primaryBlue),
                onClick = { viewModel.setTemplatesExpanded(!isTemplatesExpanded) }
        ) { TemplatesToggleIcon(isTemplatesExpanded) }

        Spacer(modifier = Modifier.width(8.dp))

        // Takes the row width left after the 56 dp card and the 8 dp spacer.
        Box(modifier = Modifier.weight(1f)) {
            // The field is disabled and read-only and ignores value changes, so it only displays
            // selectedCategory. The disabled colour set is overridden so that the field keeps
            // white, blue and primary-text styling instead of a greyed-out look.
            OutlinedTextField(
                    value = selectedCategory,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    enabled = false,
                    readOnly = true,
                    textStyle =
                            MaterialTheme.typography.bodyLarge.copy(
                                    fontWeight = FontWeight.Bold
                                    ),
                    leadingIcon = { CategoryIcon(currentCategoryIconConfig) },
                    trailingIcon = {
                        Icon(
                                Icons.Default.ArrowDropDown,
                                null,
                                tint = primaryBlue,
                                modifier = Modifier.size(32.dp)
                        )
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors =
                            OutlinedTextFieldDefaults.colors(
                                    disabledTextColor = textPrimary,
                                    disabledContainerColor = Color.White,
                                    disabledBorderColor = primaryBlue,
                                    disabledLeadingIconColor = currentCategoryIconConfig.second,
                                    disabledTrailingIconColor = textSecondary,
                                    disabledLabelColor = primaryBlue
                            )
            )
            // Clickable overlay that opens the dropdown
            Box(
                    modifier =
                            Modifier.matchParentSize().clickable {
                                // The overlay is declared after the field and matches its size, so
                                // it sits on top and catches the taps that the disabled field
                                // would not react to.
                                isDropdownExpanded.value = true
                            }
            )

            // Visibility is read from the shared state on each recomposition, and both the overlay
            // and the dismiss callback change it. The menu is 85% of the available width with a
            // white background.
            DropdownMenu(
                    expanded = isDropdownExpanded.value,
                    onDismissRequest = { isDropdownExpanded.value = false },
                    modifier = Modifier.fillMaxWidth(0.85f).background(Color.White)
            ) { DropdownCategories(categories, viewModel, isDropdownExpanded) }
        }
    }
}
