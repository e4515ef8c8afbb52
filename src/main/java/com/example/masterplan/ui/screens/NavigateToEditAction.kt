package com.example.masterplan.ui.screens

// Переход к экрану редактирования после создания сметы из шаблона.
class NavigateToEditAction(private val onNavigateToEditScreen: () -> Unit) : () -> Unit {
    /**
     * Forwards to the wrapped callback without adding anything.
     */
    override operator fun invoke() {
        onNavigateToEditScreen()
    }
}
