package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast

/** Функция для показа Toast в shareEstimateImage */
internal fun showShareImageFailedToast(context: Context) {
    // Short toast for a failure that has no exception to report.
    Toast.makeText(context, "Не удалось создать изображение", Toast.LENGTH_SHORT).show()
}
