package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast

/** Функция для показа Toast об ошибке в shareEstimateImage */
internal fun showShareImageErrorToast(context: Context, e: Exception) {
    // A null exception message is rendered as the literal text "null".
    Toast.makeText(context, "Ошибка создания фото: ${e.message}", Toast.LENGTH_LONG).show()
}
