/*
 * Wraps a navigation callback as a function object that only forwards to it.
 */
package com.example.masterplan.ui.screens

class OpenEditorAction(private val onNavigateToEditScreen: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onNavigateToEditScreen()
    }
}
