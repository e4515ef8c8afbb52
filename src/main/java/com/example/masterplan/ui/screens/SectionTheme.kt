/*
 * Pairs a section's header colour with its background colour.
 */
package com.example.masterplan.ui.screens

import androidx.compose.ui.graphics.Color

data class SectionTheme(val headerColor: Color, val backgroundColor: Color)
