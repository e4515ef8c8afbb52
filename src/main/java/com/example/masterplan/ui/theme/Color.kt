/*
 * Declares the app's fixed palette as top-level Color constants, plus contrastingTextColor. That
 * helper returns black text for backgrounds with luminance above 0.5 and white text for darker
 * ones.
 */
package com.example.masterplan.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

val primaryBlue = Color(0xFF2563EB)
val textPrimary = Color(0xFF1F2937)
val textSecondary = Color(0xFF6B7280)
val textBody = Color(0xFF374151)
val errorRed = Color(0xFFDC2626)
val dividerGray = Color(0xFFE5E7EB)

// Таблица сметы
val sheetGridLine = Color(0xFFBFBFBF)
val sheetRowEven = Color.White
val sheetRowOdd = Color(0xFFF2F2F2)
val sheetTextBlack = Color.Black

/** Чёрный текст на светлом фоне, белый на тёмном. */
fun contrastingTextColor(background: Color): Color =
    if (background.luminance() > 0.5f) Color.Black else Color.White
