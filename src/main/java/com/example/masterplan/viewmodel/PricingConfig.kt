/*
 * Holds three default integer amounts, one per month count.
 */
package com.example.masterplan.viewmodel

/**
 * As a data class, copy() can replace one amount and keep the other defaults.
 */
data class PricingConfig(
    val month1: Int = 299,
    val month6: Int = 1490,
    val month12: Int = 2490
)
