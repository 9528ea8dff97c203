package com.dalvetor.app

import android.content.Context
import com.dradalin.api.Clerk
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

/** The sign-in SDK as the plugins share it, started by DalvetorAuthPlugin.load(). */
object DalvetorClerkRuntime {
    /** Why sign-in is not configured, or null when it is. */
    @Volatile var reason: String? = AuthConfigurationPolicy.reason(null)
        private set
    val configured: Boolean get() = reason == null

    /** Serialises sign-in operations and token reads across the plugins. */
    val operationMutex = Mutex()

    fun start(context: Context, publishableKey: String?) {
        reason = AuthConfigurationPolicy.reason(publishableKey)
        if (configured) Clerk.initialize(context.applicationContext, publishableKey!!)
    }

    /** Fails at once when sign-in is not configured; otherwise waits for the SDK to be initialised. */
    suspend fun waitUntilReady() {
        if (!configured) throw DalvetorAuthException("native_auth_not_ready")
        Clerk.isInitialized.first { it }
    }
}
