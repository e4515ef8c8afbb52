/*
 * Lists the three states a save can report: synced, saving, error.
 */
package com.example.masterplan.viewmodel

enum class SaveStatus {
    SYNCED,
    SAVING,
    ERROR
}
