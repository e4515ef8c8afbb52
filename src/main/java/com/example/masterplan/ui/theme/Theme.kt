/*
 * Applies one fixed light colour scheme, built from the palette constants, to everything inside
 * MasterPlanTheme.
 */
package com.example.masterplan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = primaryBlue,
    onPrimary = Color.White,
    background = Color.White,
    onBackground = textPrimary,
    surface = Color.White,
    onSurface = textPrimary,
    onSurfaceVariant = textSecondary,
    outlineVariant = dividerGray,
    error = errorRed
)

@Composable
fun MasterPlanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
