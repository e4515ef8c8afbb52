package com.example.masterplan.ui.screens

import android.content.Context
import android.content.Intent

/** Функция для открытия выбора приложения для shareEstimateImage */
internal fun startShareImageChooser(context: Context, intent: Intent) {
    // Always shows the system chooser, even when a default app exists.
    context.startActivity(Intent.createChooser(intent, "Отправить смету (Фото)"))
}
