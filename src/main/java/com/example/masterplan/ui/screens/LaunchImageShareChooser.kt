/*
 * Wraps the given intent in a system app chooser with a photo caption, then starts it.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.content.Intent

private suspend fun launchImageShareChooser(context: Context, intent: Intent) {
    context.startActivity(
        Intent.createChooser(intent, "Отправить смету (Фото)")
    )
}
