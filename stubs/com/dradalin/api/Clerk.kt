// Stand-in for the sign-in SDK (com.dradalin.api), written from the calls the app makes: a sign-in
// service is not rebuilt here. Sessions live in memory; see auth/Auth.kt for hosted sign-in.
package com.dradalin.api

import android.content.Context
import com.dradalin.api.auth.Auth
import com.dradalin.api.auth.AuthEvent
import com.dradalin.api.session.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Clerk {
    private val current = MutableStateFlow<Session?>(null)
    private val initialized = MutableStateFlow(false)
    val session: Session? get() = current.value
    val sessionFlow: StateFlow<Session?> = current
    val isInitialized: StateFlow<Boolean> = initialized
    val auth = Auth()

    fun initialize(context: Context, publishableKey: String) {
        initialized.value = true
    }

    internal fun switchTo(session: Session?) {
        current.value = session
        auth.events.tryEmit(AuthEvent.SessionChanged(session))
    }
}
