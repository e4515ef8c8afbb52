/*
 * Formats numbers with a space as the thousands separator and a comma for decimals. Money gets up
 * to two decimals, so 12345.5 becomes "12 345,5 ₽".
 */
package com.example.masterplan.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

// Деньги и количества как в таблице: "12 345,5" и "12 345,5 ₽".
private val symbols = DecimalFormatSymbols().apply {
    groupingSeparator = ' '
    decimalSeparator = ','
}

fun formatMoneySimple(value: Double): String = DecimalFormat("#,##0.##", symbols).format(value)

fun formatMoneyFull(value: Double): String = "${formatMoneySimple(value)} ₽"

/**
 * Quantities get up to three decimals and no grouping, so 1234.5678 becomes "1234,568".
 */
fun formatQuantity(value: Double): String = DecimalFormat("0.###", symbols).format(value)
