/*
 * A full-screen activity that tells the user an update is required. It reads a link from the
 * launching intent's "download_url" extra when created. Its single button opens that link through
 * an ACTION_VIEW intent. Nothing here closes the screen or lets the user carry on into the app.
 */
package com.example.masterplan.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.MasterPlanTheme
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

// Экран обновления: открывает ссылку на новую версию (extra "download_url")
class UpdateRequiredActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read once. A missing extra becomes a non-null string, so setContent still
        // runs, and the value is only used when the button is pressed.
        val downloadUrl = intent.getStringExtra("download_url") ?: ""

        setContent {
            MasterPlanTheme {
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Требуется обновление", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = textPrimary)
                    Text("Вышла новая версия MasterPlan. Установите её, чтобы продолжить работу.", color = textSecondary, textAlign = TextAlign.Center)
                    Button(
                        onClick = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Обновить")
                    }
                }
            }
        }
    }
}
