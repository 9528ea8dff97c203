package com.dalvetor.app

import com.dradalin.api.session.Session
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Whether the binder may act. A sign-in enables it when no logout began since its auth generation
 * was taken; a logout disables it. Listeners hear each change.
 */
object DalvetorBinderRuntime {
    val guard = BinderGuard()

    @Volatile var enabled = false
        private set
    private var authGeneration = 0L
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    @Synchronized fun beforeAuthChange() = authGeneration

    fun finishAuthChange(generation: Long, successfulSignIn: Boolean) {
        synchronized(this) {
            if (!successfulSignIn || generation != authGeneration) return
            enabled = true
        }
        listeners.forEach { it() }
    }

    fun beginLogout() {
        synchronized(this) {
            authGeneration++
            enabled = false
        }
        listeners.forEach { it() }
    }

    fun listen(listener: () -> Unit) {
        listeners += listener
    }

    fun stopListening(listener: () -> Unit) {
        listeners -= listener
    }

    fun activeIdentity() = DalvetorAdminRuntime.activeIdentity()

    fun identityOf(session: Session?) = DalvetorAdminRuntime.identityOf(session)
}
