/*
 * Shows the PDF settings screen: the header logo choice and the table header colour.
 * SettingsScreen collects the profile, subscription validity and loading flag from the view model.
 * It substitutes defaults for missing profile values and passes everything to
 * SettingsScreenContent, whose result is applied to the Scaffold's inner padding. The card-content
 * composables compare the stored logo preference with the strings DEFAULT, NONE and CUSTOM. Picked
 * images go through a system content picker to uploadLogo. Colour choices go back through
 * updateTableColorPreference, and the custom-colour dialog's visibility is one MutableState
 * created in SettingsScreen and passed down.
 */
package com.example.masterplan.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.masterplan.R
import com.example.masterplan.ui.theme.contrastingTextColor
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.primaryBlue
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.ui.theme.textSecondary
import com.example.masterplan.viewmodel.EstimatesViewModel

// Цвета шапки таблицы: hex и название
private val tableColorPalette = listOf(
    "#5B9BD5" to "Голубой",
    "#2563EB" to "Синий",
    "#10B981" to "Зелёный",
    "#F59E0B" to "Оранжевый",
    "#EF4444" to "Красный",
    "#8B5CF6" to "Фиолетовый",
    "#374151" to "Графит"
)

/**
 * The whole string must be "#" followed by exactly six hex digits in either case. "#5b9bd5"
 * passes, while "5B9BD5", "#FFF" or an eight-digit form give null, so parseColor only ever
 * receives the six-digit form.
 */
private fun parseHexColor(hex: String): Color? =
    if (Regex("#[0-9A-Fa-f]{6}").matches(hex)) Color(android.graphics.Color.parseColor(hex)) else null

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: EstimatesViewModel,
    onBack: () -> Unit,
    onOpenPaywall: () -> Unit
) {
    val userProfile by viewModel.userProfile.collectAsState()
    val isPremium by viewModel.isSubscriptionValid.collectAsState()
    // Kept as a State rather than a delegated value so it can be passed down and read inside
    // CustomLogoCardContent, where the buttons and spinner depend on it.
    val isLoading = viewModel.isLoading.collectAsState()
    val showColorPicker = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Falls back to the first palette colour when there is no profile or no stored colour.
    val tableColorHex = userProfile?.tableColor ?: "#5B9BD5"

    // GetContent delivers a null Uri when the user backs out of the picker, and that case is
    // ignored. A chosen image is uploaded, and both outcomes are reported as toasts.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            viewModel.uploadLogo(
                it,
                onSuccess = { Toast.makeText(context, "Логотип загружен", Toast.LENGTH_SHORT).show() },
                onError = { message -> Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            )
        }
    }
    // Routes the system back gesture to the same callback as the toolbar arrow.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки PDF", color = textPrimary) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = textPrimary)
                    }
                }
            )
        }
    ) { innerPadding ->
        SettingsScreenContent(
            currentLogoPreference = userProfile?.logoPreference ?: "DEFAULT",
            viewModel = viewModel,
            isPremium = isPremium,
            onNavigateToSubscription = onOpenPaywall,
            customLogoBase64 = userProfile?.logoBase64 ?: "",
            imagePickerLauncher = imagePickerLauncher,
            context = context,
            isLoading = isLoading,
            tableColorHex = tableColorHex,
            colorPalette = tableColorPalette,
            isCustomColor = tableColorPalette.none { it.first.equals(tableColorHex, ignoreCase = true) },
            showColorPicker = showColorPicker
        )(innerPadding)
    }
}

/**
 * The RadioButton gets onClick = null, so it only displays the state. Selecting an option has to
 * be handled by whatever wraps this row.
 */
@Composable
private fun LogoOptionRow(selected: Boolean, title: String, subtitle: String, leading: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The leading slot is fixed at 48 dp, so titles line up whatever icon or image is shown.
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { leading() }
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, color = textPrimary)
            Text(subtitle, color = textSecondary)
        }
        RadioButton(selected = selected, onClick = null)
    }
}

@Composable
internal fun DefaultLogoCardContent(currentLogoPreference: String) {
    // Selected only on an exact, case-sensitive match with "DEFAULT".
    LogoOptionRow(currentLogoPreference == "DEFAULT", "Стандартный логотип", "Логотип MasterPlan в шапке") {
        Image(painterResource(R.drawable.smeta), contentDescription = null, modifier = Modifier.size(48.dp))
    }
}

@Composable
internal fun NoneLogoCardContent(currentLogoPreference: String) {
    LogoOptionRow(currentLogoPreference == "NONE", "Без логотипа", "Документ без логотипа") {
        Icon(Icons.Default.Block, contentDescription = null, tint = textSecondary)
    }
}

@Composable
internal fun CustomLogoCardContent(
    isPremium: Boolean,
    currentLogoPreference: String,
    customLogoBase64: String,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: EstimatesViewModel,
    context: Context,
    isLoading: State<Boolean>
) {
    // Decoded again only when the Base64 string changes. runCatching turns an exception from
    // Base64.decode into null, and decodeByteArray itself returns null for bytes that are not an
    // image, so both failures show as "no logo".
    val logo = remember(customLogoBase64) {
        runCatching {
            val bytes = Base64.decode(customLogoBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    // The subtitle checks premium status before the logo, so a non-premium user always sees the
    // subscription note, even if a logo is stored.
    LogoOptionRow(
        currentLogoPreference == "CUSTOM",
        "Свой логотип",
        if (!isPremium) "Доступно по подписке" else if (logo == null) "Загрузите изображение" else "Ваш логотип"
    ) {
        // The icon follows the same precedence as the subtitle: lock, then the decoded logo, then
        // a placeholder.
        when {
            !isPremium -> Icon(Icons.Default.Lock, contentDescription = null, tint = textSecondary)
            logo != null -> Image(logo, contentDescription = "Логотип", modifier = Modifier.size(48.dp))
            else -> Icon(Icons.Default.Image, contentDescription = null, tint = textSecondary)
        }
    }
    // Upload and delete controls exist only for premium users.
    if (isPremium) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(onClick = { imagePickerLauncher.launch("image/*") }, enabled = !isLoading.value) {
                Text("Загрузить")
            }
            // The delete button appears only when a logo string is stored, even if it failed to
            // decode.
            if (customLogoBase64.isNotEmpty()) {
                OutlinedButton(
                    onClick = { viewModel.deleteLogo { Toast.makeText(context, "Логотип удалён", Toast.LENGTH_SHORT).show() } },
                    enabled = !isLoading.value
                ) {
                    Text("Удалить")
                }
            }
            if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = primaryBlue)
        }
    }
}

@Composable
internal fun TableFormatCardContent(
    tableColorHex: String,
    colorPalette: List<Pair<String, String>>,
    isCustomColor: Boolean,
    viewModel: EstimatesViewModel,
    showColorPicker: MutableState<Boolean>
) {
    // Uses the same default blue when the stored value does not parse, so the swatches and the
    // preview always have a colour.
    val tableColor = parseHexColor(tableColorHex) ?: Color(0xFF5B9BD5)
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Цвет шапки таблицы", color = textPrimary)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            colorPalette.forEach { (hex, name) ->
                val selected = hex.equals(tableColorHex, ignoreCase = true)
                Box(
                    Modifier.size(36.dp).clip(CircleShape).background(parseHexColor(hex) ?: Color.Gray)
                        .border(if (selected) 3.dp else 1.dp, if (selected) textPrimary else dividerGray, CircleShape)
                        .clickable { viewModel.updateTableColorPreference(hex) }
                        .semantics { contentDescription = name }
                )
            }
            // The custom swatch shows the stored colour and a thick border only when isCustomColor
            // is true; otherwise it is white with a thin border.
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(if (isCustomColor) tableColor else Color.White)
                    .border(if (isCustomColor) 3.dp else 1.dp, if (isCustomColor) textPrimary else dividerGray, CircleShape)
                    .clickable { showColorPicker.value = true }
                    .semantics { contentDescription = "Свой цвет" },
                contentAlignment = Alignment.Center
            ) {
                // The palette icon is tinted to contrast with whatever fill the swatch currently
                // has.
                Icon(Icons.Default.Palette, contentDescription = null, tint = contrastingTextColor(if (isCustomColor) tableColor else Color.White))
            }
        }
        // A sample table header drawn in the chosen colour, with text colour chosen for contrast
        // against it.
        Text(
            "№   Наименование   Кол-во   Сумма",
            color = contrastingTextColor(tableColor),
            modifier = Modifier.fillMaxWidth().background(tableColor).padding(8.dp)
        )
    }
    if (showColorPicker.value) {
        // Remembered inside the if-block, so the value is discarded when the dialog closes, and
        // each opening starts from the currently stored colour.
        var hex by remember { mutableStateOf(tableColorHex) }
        // The trimmed input is re-parsed on every recomposition. A null result marks the field as
        // an error, blanks the preview strip and disables the apply button.
        val picked = parseHexColor(hex.trim())
        // Apply saves the trimmed, uppercased text, so " #1a2b3c " is stored as "#1A2B3C", the
        // same case as the palette entries.
        AlertDialog(
            onDismissRequest = { showColorPicker.value = false },
            title = { Text("Свой цвет") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = hex,
                        onValueChange = { hex = it },
                        label = { Text("Цвет в формате #RRGGBB") },
                        isError = picked == null,
                        singleLine = true
                    )
                    Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(32.dp).background(picked ?: Color.Transparent)
                        .border(BorderStroke(1.dp, dividerGray)))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateTableColorPreference(hex.trim().uppercase())
                        showColorPicker.value = false
                    },
                    enabled = picked != null
                ) { Text("Применить") }
            },
            dismissButton = { TextButton(onClick = { showColorPicker.value = false }) { Text("Отмена") } }
        )
    }
}
