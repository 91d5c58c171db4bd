/*
 * A callback that, each time it is invoked, overwrites the shared isLoggedIn state with the value
 * PrefsManager currently reports. This lets the profile screen push login changes back to its
 * owner.
 */
package com.veltetec.app

import androidx.compose.runtime.MutableState
import com.veltetec.app.util.PrefsManager

// Re-reads the login state from the stored preferences
internal class ProfileLoginRefresh(prefs: PrefsManager, isLoggedIn: MutableState<Boolean>) : () -> Unit {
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
