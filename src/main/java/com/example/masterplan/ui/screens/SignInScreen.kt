/*
 * Shows a stateless sign-in screen with the logo, app name and tagline stacked in the centre, plus
 * one button that hands the whole sign-in flow to the caller's onSignIn.
 */
package com.example.masterplan.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.masterplan.R
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary

@Composable
fun SignInScreen(onSignIn: () -> Unit) {
    // spacedBy with CenterVertically keeps 16 dp gaps between children and centres the whole group
    // vertically, instead of spreading it over the screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.smeta), contentDescription = null, modifier = Modifier.size(96.dp))
        Text("MasterPlan", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = textPrimary)
        Text(
            "Сметы для мастеров: считайте, сохраняйте и отправляйте клиентам в PDF",
            color = textSecondary,
            textAlign = TextAlign.Center
        )
        // The only interactive element; it just calls onSignIn and keeps no state of its own.
        Button(
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
        ) {
            Text("Войти через Google")
        }
    }
}
