package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast

/** Функция для показа Toast об ошибке в sharePdf */
internal fun showSharePdfErrorToast(context: Context, e: Exception) {
    // A null exception message is rendered as the literal text "null".
    Toast.makeText(context, "Ошибка создания PDF: ${e.message}", Toast.LENGTH_LONG).show()
}
