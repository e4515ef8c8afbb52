package com.example.masterplan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.masterplan.model.SavedEstimate
import com.example.masterplan.ui.theme.primaryBlue

/**
 * Card component for displaying a saved estimate summary.
 *
 * @param estimate The saved estimate to display
 * @param onClick Action to perform when the card is clicked
 * @param onOptionsClick Action to perform when the options button is clicked
 * @param modifier Modifier for customizing the card
 * @param icon Customizable icon for the card
 * @param accentColor Customizable accent color for the card
 */
@Composable
fun SavedEstimateCard(
    estimate: SavedEstimate,
    onClick: () -> Unit,
    onOptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.Description, // Customizable icon
    accentColor: Color = primaryBlue // Customizable accent color
) {
    val cardShape = RoundedCornerShape(12.dp)

    // The caller's modifier comes first, then fillMaxWidth, so the card always spans the width it
    // is given, and clickable makes that whole area trigger onClick. The white container and 2dp
    // elevation are fixed and do not follow accentColor.
    Card(
        shape = cardShape,
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        // onOptionsClick is passed separately from onClick, so the options button gets its own
        // action.
        SavedEstimateCardContent(
            estimate = estimate,
            onOptionsClick = onOptionsClick,
            accentColor = accentColor,
            icon = icon
        )
    }
}
