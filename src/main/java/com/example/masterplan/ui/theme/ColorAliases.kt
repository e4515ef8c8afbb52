package com.example.masterplan.ui.theme

// Те же цвета под именами с заглавной буквы (в отдельном файле: иначе геттеры совпадают в JVM).
val PrimaryBlue = primaryBlue
val TextSecondary = textSecondary
val DividerGray = dividerGray
