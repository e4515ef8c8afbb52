/*
 * Shows the tariff screen. Prices come from the view model's pricing flow, and each of the three
 * plans is a card. Tapping a card passes the plan's month count to startAcquiringPayment. A
 * returned URL is opened with an ACTION_VIEW intent, and a failure message is shown as a toast.
 * isSubscribed chooses the header text and whether a close button exists, while the logout button
 * is always shown.
 */
package com.example.masterplan.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.viewmodel.EstimatesViewModel

@Composable
fun SubscriptionScreen(
    viewModel: EstimatesViewModel,
    isSubscribed: Boolean,
    onDismiss: () -> Unit,
    onLogout: () -> Unit
) {
    // Collected as state, so the cards pick up new prices as soon as the flow emits them.
    val pricing by viewModel.pricing.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val context = LocalContext.current
    // Each Triple holds the month count sent to the payment call, the card label and the price;
    // for example, the 6-month card sends 6 and shows pricing.month6.
    val plans = listOf(
        Triple(1, "1 месяц", pricing.month1),
        Triple(6, "6 месяцев", pricing.month6),
        Triple(12, "12 месяцев", pricing.month12)
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Подписка MasterPlan", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = textPrimary)
        Text(
            if (isSubscribed) "Ваша подписка активна" else "Пробный период закончился. Выберите тариф, чтобы продолжить работу",
            color = textSecondary
        )
        // Cards appear in list order, 1, 6, then 12 months.
        plans.forEach { (months, title, price) ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable {
                    // No local state changes here. The view model's callbacks decide the outcome:
                    // an external view of the payment URL on success, a long toast with the
                    // message on failure.
                    viewModel.startAcquiringPayment(
                        months,
                        onSuccess = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                        onFailure = { message -> Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
                    )
                },
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, dividerGray),
                shape = RoundedCornerShape(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(title, fontWeight = FontWeight.Bold, color = textPrimary)
                    // The price value is shown through string interpolation followed by the ruble
                    // sign.
                    Text("$price ₽", fontWeight = FontWeight.Bold, color = primaryBlue)
                }
            }
        }
        // Shown while the view model reports loading; the cards stay clickable meanwhile.
        if (isLoading) CircularProgressIndicator(color = primaryBlue)
        // The close button exists only for subscribers, so without a subscription the only way out
        // of this screen is logging out.
        if (isSubscribed) TextButton(onClick = onDismiss) { Text("Закрыть") }
        TextButton(onClick = onLogout) { Text("Выйти из аккаунта", color = textSecondary) }
    }
}
