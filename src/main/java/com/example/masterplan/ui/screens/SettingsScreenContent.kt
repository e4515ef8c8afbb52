/*
 * Draws the settings screen as one scrolling column with two sections: a choice among three logo
 * cards and a table-formatting card. All data and callbacks arrive as constructor values, and the
 * screen is drawn by invoking the instance with the scaffold's inner padding. Each logo card sends
 * one of the strings "DEFAULT", "NONE" or "CUSTOM" to the view model's updateLogoPreference. The
 * card whose string equals currentLogoPreference gets the highlighted border. The card contents
 * and the table card are drawn by separate composables that receive the values passed in here.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.viewmodel.EstimatesViewModel
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textSecondary

/**
 * Constructor values are fixed for one instance, so a changed preference or colour is only shown
 * when the caller builds a new instance. isLoading and showColorPicker are passed as state
 * holders, so the child composables read them and, in the picker's case, can also write them.
 */
internal class SettingsScreenContent(
    private val currentLogoPreference: String,
    private val viewModel: EstimatesViewModel,
    private val isPremium: Boolean,
    private val onNavigateToSubscription: () -> Unit,
    private val customLogoBase64: String,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val isLoading: State<Boolean>,
    private val tableColorHex: String,
    private val colorPalette: List<Pair<String, String>>,
    private val isCustomColor: Boolean,
    private val showColorPicker: MutableState<Boolean>
) {
    /**
     * The operator form lets the caller write SettingsScreenContent(...)(innerPadding) inside a
     * scaffold body.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Modifier order matters here. Applying innerPadding before background keeps the grey fill
        // inside the scaffold's insets. Putting the 16dp padding after verticalScroll makes that
        // margin part of the scrolled content, so it scrolls with the cards instead of staying
        // fixed.
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(Color(0xFFF9FAFB))
            .verticalScroll(rememberScrollState())
            .padding(16.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    text = "Логотип в документе",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = textSecondary
                )

                // Tapping this card selects "DEFAULT"; the same pattern repeats for "NONE" below.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.updateLogoPreference("DEFAULT") },
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = if (currentLogoPreference == "DEFAULT") {
                        BorderStroke(2.dp, primaryBlue)
                    } else {
                        BorderStroke(1.dp, dividerGray)
                    },
                    shape = RoundedCornerShape(12.dp),
                    content = { DefaultLogoCardContent(currentLogoPreference) }
                )

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.updateLogoPreference("NONE") },
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = if (currentLogoPreference == "NONE") {
                        BorderStroke(2.dp, primaryBlue)
                    } else {
                        BorderStroke(1.dp, dividerGray)
                    },
                    shape = RoundedCornerShape(12.dp),
                    content = { NoneLogoCardContent(currentLogoPreference) }
                )

                // This card's content also receives the picker launcher, context, stored base64
                // logo and loading state, so picking and showing the custom image are handled
                // inside CustomLogoCardContent.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Without premium a tap leaves the stored preference unchanged and
                            // only runs the subscription callback.
                            if (isPremium) {
                                viewModel.updateLogoPreference("CUSTOM")
                            } else {
                                onNavigateToSubscription()
                            }
                        },
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = if (currentLogoPreference == "CUSTOM") {
                        BorderStroke(2.dp, primaryBlue)
                    } else {
                        BorderStroke(1.dp, dividerGray)
                    },
                    shape = RoundedCornerShape(12.dp),
                    content = {
                        CustomLogoCardContent(
                            isPremium,
                            currentLogoPreference,
                            customLogoBase64,
                            imagePickerLauncher,
                            viewModel,
                            context,
                            isLoading
                        )
                    }
                )
            }
            // The divider separates the logo section from the table section, which uses tighter
            // 12dp spacing.
            HorizontalDivider(color = dividerGray)
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "Оформление таблицы",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = textSecondary
                )
                // Unlike the logo cards, this card has elevation instead of a border and no click
                // handler of its own. All colour choices happen inside TableFormatCardContent,
                // which gets the current hex, the palette pairs, the custom-colour flag and the
                // picker visibility state.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = {
                        TableFormatCardContent(
                            tableColorHex,
                            colorPalette,
                            isCustomColor,
                            viewModel,
                            showColorPicker
                        )
                    }
                )
            }
        }
    }
}
