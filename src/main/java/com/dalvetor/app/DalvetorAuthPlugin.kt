/*
 * Exposes native hosted sign-in to the web layer as a Capacitor plugin. Each bridge method hands
 * its work to perform, which launches a coroutine on the main-thread scope, takes the shared
 * operation mutex of DalvetorClerkRuntime, waits for the runtime to be ready, runs the operation
 * and maps any exception to a reject code. activeIdentity yields a (session id, user id) pair only
 * for an active session that AuthConfigurationPolicy accepts. signIn and getToken check their
 * results against that pair. signIn reports its outcome to DalvetorBinderRuntime once it finishes,
 * and signOut starts logout in the admin and binder runtimes before it queues.
 */
package com.dalvetor.app

import com.dradalin.api.Clerk
import com.dradalin.api.hostedauth.HostedAuthCancellationException
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.Session
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

@CapacitorPlugin(name = "DalvetorAuth")
class DalvetorAuthPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed call from cancelling the others, and Main.immediate starts
     * the launch body at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Starts the sign-in runtime with the publishable key of this plugin's entry in capacitor.config.json. */
    override fun load() {
        DalvetorClerkRuntime.start(context, config.getString("publishableKey"))
    }

    @PluginMethod fun getAvailability(call: PluginCall) = bridge.executeOnMainThread {
        call.resolve(JSObject().put("configured", DalvetorClerkRuntime.configured).put("reason", DalvetorClerkRuntime.reason ?: JSONObject.NULL))
    }

    @PluginMethod fun getSession(call: PluginCall) {
        // When the runtime is not configured, a null userId is resolved without touching Clerk or
        // the mutex.
        if (!DalvetorClerkRuntime.configured) return bridge.executeOnMainThread { call.resolve(JSObject().put("userId", JSONObject.NULL)) }
        perform(call) { call.resolve(JSObject().put("userId", activeIdentity()?.second ?: JSONObject.NULL)) }
    }

    @PluginMethod fun signIn(call: PluginCall) {
        // The generation is taken before any work and passed to finishAuthChange through
        // onComplete, which runs once whether the call succeeds, fails or is cancelled.
        val authGeneration = DalvetorBinderRuntime.beforeAuthChange()
        var successfulSignIn = false
        perform(call, onComplete = {
            DalvetorBinderRuntime.finishAuthChange(authGeneration, successfulSignIn)
        }) {
            // An already active identity skips hosted auth but still runs afterSignIn and counts
            // as a successful sign-in.
            val existing = activeIdentity()
            if (existing != null) {
                DalvetorAdminRuntime.afterSignIn()
                successfulSignIn = true
                call.resolve(JSObject().put("userId", existing.second))
                return@perform
            }

            when (val result = Clerk.auth.startHostedAuth()) {
                is ClerkResult.Failure ->
                    throw DalvetorAuthException(
                        if (result.throwable is HostedAuthCancellationException) "native_auth_cancelled"
                        else "native_auth_failed",
                    )
                is ClerkResult.Success -> {
                    val identity = activeIdentity()
                    // The session id returned by hosted auth is passed as the fourth argument
                    // here, whereas activeIdentity passes null there.
                    val trusted = identity != null && AuthConfigurationPolicy.validSession(
                        identity.first,
                        identity.second,
                        true,
                        result.value.id,
                    )
                    if (!trusted) throw DalvetorAuthException("native_auth_incomplete")
                    DalvetorAdminRuntime.afterSignIn()
                    successfulSignIn = true
                    call.resolve(JSObject().put("userId", identity.second))
                }
            }
        }
    }

    @PluginMethod fun getToken(call: PluginCall) = perform(call) {
        // The identity is captured before the suspending token read so that it can be compared
        // afterwards.
        val expected = activeIdentity() ?: throw DalvetorAuthException("sign_in_required")
        when (val result = Clerk.auth.getToken()) {
            is ClerkResult.Failure -> throw DalvetorAuthException("native_auth_token_failed")
            is ClerkResult.Success -> {
                val afterTokenRead = activeIdentity()
                // The token is accepted only if the identity is unchanged across the read and the
                // token is not blank. For example, a sign-out completing in between makes
                // afterTokenRead null, so the call rejects with sign_in_required.
                if (afterTokenRead != expected || result.value.isBlank()) {
                    throw DalvetorAuthException("sign_in_required")
                }
                call.resolve(
                    JSObject()
                        .put("token", result.value)
                        .put("userId", expected.second),
                )
            }
        }
    }

    @PluginMethod fun signOut(call: PluginCall) {
        // Both logouts begin synchronously, before this call waits for its turn on the mutex.
        DalvetorAdminRuntime.beginLogout()
        DalvetorBinderRuntime.beginLogout()
        // waitForTurn makes sign-out wait up to 1000 ms for the mutex instead of failing busy.
        perform(call, waitForTurn = true) {
            when (Clerk.auth.signOut()) {
                is ClerkResult.Failure -> throw DalvetorAuthException("native_auth_sign_out_failed")
                is ClerkResult.Success -> {
                    // A reported success that leaves a session in place is treated as a failure.
                    if (Clerk.session != null) throw DalvetorAuthException("native_auth_sign_out_failed")
                    call.resolve()
                }
            }
        }
    }

    internal fun activeIdentity(): Pair<String, String>? {
        val session = Clerk.session ?: return null
        if (session.status != Session.SessionStatus.ACTIVE) return null
        val userId = session.user?.id ?: return null
        if (!AuthConfigurationPolicy.validSession(session.id, userId, true, null)) return null
        return session.id to userId
    }

    private fun perform(
        call: PluginCall,
        waitForTurn: Boolean = false,
        onComplete: () -> Unit = {},
        operation: suspend () -> Unit,
    ) {
        // The flag guarantees that onComplete runs once. It is normally run by finally, but if the
        // job is cancelled before its body starts, only invokeOnCompletion can run it.
        val completed = AtomicBoolean(false)
        fun complete() {
            if (completed.compareAndSet(false, true)) onComplete()
        }

        val job = scope.launch {
            var acquired = false
            try {
                if (waitForTurn) {
                    // The timeout covers only the lock. TimeoutCancellationException is a
                    // CancellationException, so its catch must stay ahead of the general
                    // cancellation catch.
                    withTimeout(1_000) { DalvetorClerkRuntime.operationMutex.lock(); acquired = true }
                } else if (DalvetorClerkRuntime.operationMutex.tryLock()) {
                    acquired = true
                } else {
                    // A call that does not wait for its turn fails immediately when another
                    // operation holds the mutex.
                    call.reject("native_auth_busy", "native_auth_busy")
                    return@launch
                }
                DalvetorClerkRuntime.waitUntilReady()
                operation()
            } catch (exception: TimeoutCancellationException) {
                call.reject("native_auth_not_ready", "native_auth_not_ready")
            } catch (exception: DalvetorAuthException) {
                call.reject(exception.bridgeCode, exception.bridgeCode)
            } catch (exception: CancellationException) {
                call.reject("native_auth_cancelled", "native_auth_cancelled")
                // Rethrowing keeps the coroutine in the cancelled state after the call has been
                // rejected.
                throw exception
            } catch (exception: Exception) {
                call.reject("native_auth_failed", "native_auth_failed")
            } finally {
                // The mutex is unlocked only by a call that acquired it, because busy or timed-out
                // calls never held it.
                if (acquired) DalvetorClerkRuntime.operationMutex.unlock()
                complete()
            }
        }
        job.invokeOnCompletion {
            // If the job ended without finalizing itself, finalize on the main thread.
            if (!completed.get()) bridge.executeOnMainThread { complete() }
        }
    }

    override fun handleOnDestroy() {
        // Cancelling the scope rejects in-flight calls with native_auth_cancelled, and their
        // onComplete callbacks still run.
        scope.cancel()
        super.handleOnDestroy()
    }
}
