/*
 * A callback that reads the persisted login flag from PrefsManager and stores it in the
 * MutableState given at construction. Any composable reading that state then updates.
 */
package com.veltetec.app

import androidx.compose.runtime.MutableState
import com.veltetec.app.util.PrefsManager

// Re-reads the login state from the stored preferences
internal class SettingsLoginRefresh(prefs: PrefsManager, isLoggedIn: MutableState<Boolean>) : () -> Unit {
    private val isLoggedIn: MutableState<Boolean>
    private val prefs: PrefsManager

    init {
        this.prefs = prefs
        this.isLoggedIn = isLoggedIn
    }

    override fun invoke() {
        this.isLoggedIn.value = this.prefs.isLoggedIn()
    }
}
