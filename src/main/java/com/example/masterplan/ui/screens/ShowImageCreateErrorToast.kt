/*
 * Shows a long toast reporting failed image creation with the exception's message appended; a null
 * message shows as the text null.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.widget.Toast

private suspend fun showImageCreateErrorToast(context: Context, e: Exception) {
    Toast.makeText(
        context,
        "Ошибка создания фото: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
