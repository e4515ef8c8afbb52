/*
 * Shows a long toast reporting failed PDF creation with the exception's message appended; a null
 * message shows as null.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast

private suspend fun showPdfCreateErrorToast(context: Context, e: Exception) {
    Toast.makeText(
        context,
        "Ошибка создания PDF: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
