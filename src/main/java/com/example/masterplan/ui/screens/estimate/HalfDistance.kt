package com.example.masterplan.ui.screens.estimate

// Порог позиционирования для свайпа (50% ширины строки)
internal val HalfDistance = { fullDistance: Float -> fullDistance * 0.5f }
