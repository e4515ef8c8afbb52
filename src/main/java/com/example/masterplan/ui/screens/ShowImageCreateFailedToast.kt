/*
 * Shows a short fixed toast saying the image could not be created, with no error details.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast

private suspend fun showImageCreateFailedToast(context: Context) {
    Toast.makeText(context, "Не удалось создать изображение", Toast.LENGTH_SHORT)
        .show()
}
