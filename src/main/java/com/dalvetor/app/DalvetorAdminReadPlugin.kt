/*
 * Bridges the web page to the admin session and admin reads, and refuses any request unless the
 * WebView is on a page `LocalToolDocument` accepts. Session changes flow from `Clerk.sessionFlow`
 * into the shared guard and out to the page as events, and `getSession` returns the same metadata.
 * `requestRead` rejects every request, while `worker` holds the full read path. That path waits
 * for the runtime, fetches a token under a non-blocking mutex, sends on the IO dispatcher and
 * settles the call exactly once. Its ticket is re-checked against the current identity after every
 * step.
 */
package com.dalvetor.app

import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.fetchToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import okhttp3.Call
import org.json.JSONObject

@CapacitorPlugin(name = "DalvetorAdminRead")
class DalvetorAdminReadPlugin : Plugin() {
  /**
   * `SupervisorJob` keeps one failed launch from cancelling the others. `Main.immediate` runs on
   * the main thread without re-dispatching when already there.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal val sender by lazy { AdminReadSender() }

  /**
   * Read from `DalvetorAdminRuntime` on each access, so every caller sees the same runtime-wide
   * guard.
   */
  internal val guard: AdminReadGuard
    get() = DalvetorAdminRuntime.guard

  override fun load() {
    scope.launch {
      // `distinctUntilChanged` makes only an actual identity change reach the guard and raise the
      // event, not every session emission.
      Clerk.sessionFlow
        .map { DalvetorAdminRuntime.activeIdentity() }
        .distinctUntilChanged()
        .collect { identity ->
          guard.observeIdentity(identity)
          // The event carries the same payload as `getSession`.
          notifyListeners("adminSessionChanged", sessionMetadata())
        }
    }
  }

  @PluginMethod
  fun getSession(call: PluginCall) {
    scope.launch {
      try {
        requireLocalPage()
        call.resolve(sessionMetadata())
      } catch (_: Exception) {
        // Every failure, the page check included, becomes "unavailable", so the page never learns
        // the cause.
        call.reject("unavailable", "unavailable")
      }
    }
  }

  internal fun sessionMetadata(): JSObject {
    val identity = DalvetorAdminRuntime.activeIdentity()
    // Reading metadata also reports the identity to the guard.
    guard.observeIdentity(identity)
    return JSObject()
      .put("userId", if (guard.isLoggingOut() || identity == null) JSONObject.NULL else identity.userId ?: JSONObject.NULL)
      .put("generation", guard.generation())
      .put("enabled", false)
  }

  @PluginMethod
  fun requestRead(call: PluginCall) {
    scope.launch {
      // Admin reads are turned off: after the page check every request is rejected as "disabled".
      try {
        requireLocalPage()
        throw AdminReadPolicy.Failure("disabled")
      } catch (failure: AdminReadPolicy.Failure) {
        call.reject(failure.code, failure.code)
      } catch (_: Exception) {
        call.reject("unavailable", "unavailable")
      }
    }
  }

  @PluginMethod
  fun cancelRead(call: PluginCall) {
    scope.launch {
      try {
        requireLocalPage()
        // Only `requestId` is allowed. For example, `{"requestId":"a","x":1}` has 2 keys, more
        // than the 1 allowed, so it is rejected.
        requireKeys(call.data, setOf("requestId"))
        guard.cancel(AdminReadPolicy.requestId(strictString(call.data, "requestId")))
        call.resolve()
      } catch (_: Exception) {
        // Every failure here, a page check failure included, is reported as "invalid_filter".
        call.reject("invalid_filter", "invalid_filter")
      }
    }
  }

  private suspend fun worker(
    nativeCall: AtomicReference<Call?>,
    ownedTicket: AdminReadGuard.Ticket,
    url: String,
    settled: AtomicBoolean,
    call: PluginCall,
  ) {
    try {
      // The whole pipeline shares a 12,000 ms budget, and running out is reported as "timeout".
      withTimeout(12_000) {
        DalvetorClerkRuntime.waitUntilReady()
        // The ticket is checked again after each suspension, because the identity may change while
        // waiting.
        guard.check(ownedTicket, DalvetorAdminRuntime.activeIdentity())
        // `tryLock` does not wait, so a concurrent operation yields "busy". The lock is taken
        // before the `try`, so `unlock` runs only after a successful lock.
        if (!DalvetorClerkRuntime.operationMutex.tryLock()) throw AdminReadPolicy.Failure("busy")
        val http = try {
          guard.check(ownedTicket, DalvetorAdminRuntime.activeIdentity())
          val session = Clerk.session ?: throw AdminReadPolicy.Failure("sign_in_required")
          guard.check(ownedTicket, DalvetorAdminRuntime.identityOf(session))
          val tokenResult = session.fetchToken()
          if (tokenResult !is ClerkResult.Success) throw AdminReadPolicy.Failure("sign_in_required")
          val token = tokenResult.value.jwt
          guard.check(ownedTicket, DalvetorAdminRuntime.activeIdentity())
          // `prepare` receives a callback that re-runs the ticket check.
          sender.prepare(url, token) { guard.check(ownedTicket, DalvetorAdminRuntime.activeIdentity()) }
        } finally {
          DalvetorClerkRuntime.operationMutex.unlock()
        }
        // Stored so that cleanup can cancel the in-flight call.
        nativeCall.set(http)
        guard.check(ownedTicket, DalvetorAdminRuntime.activeIdentity())
        requireLocalPage()
        val result = sendCancellable(http)
        guard.check(ownedTicket, DalvetorAdminRuntime.activeIdentity())
        requireLocalPage()
        // Only a 200 response carries validated JSON. Any other status is reported with empty
        // `data`.
        val data = if (result.status == 200) {
          AdminReadPolicy.validateJsonEnvelope(result.json)
          try {
            JSObject(result.json)
          } catch (_: Exception) {
            throw AdminReadPolicy.Failure("invalid_response")
          }
        } else JSObject()
        val payload = JSObject().put("status", result.status).put("data", data).put("redirected", false)
        guard.deliver(
          ownedTicket,
          DalvetorAdminRuntime.activeIdentity(),
        ) {
          // `settled` guarantees that only one of resolve and `rejectOnce` takes effect.
          if (settled.compareAndSet(false, true)) call.resolve(payload)
        }
        // A 401, 403 or 404 invalidates the session after delivery.
        if (result.status == 401 || result.status == 403 || result.status == 404) guard.invalidateSession()
      }
    } catch (_: TimeoutCancellationException) {
      rejectOnce(settled, call, "timeout")
    } catch (failure: AdminReadPolicy.Failure) {
      rejectOnce(settled, call, failure.code)
    } catch (cancelled: CancellationException) {
      rejectOnce(settled, call, "cancelled")
      // Cancellation is rethrown so that coroutine cancellation keeps propagating.
      throw cancelled
    } catch (_: Exception) {
      rejectOnce(settled, call, "unavailable")
    } finally {
      // `getAndSet(null)` cancels the native call at most once across all cleanup paths.
      nativeCall.getAndSet(null)?.cancel()
      guard.finish(ownedTicket)
    }
  }

  /**
   * `execute` runs in a separate job of the plugin scope. Cancelling the awaiting coroutine
   * cancels both the HTTP call and that job.
   */
  internal suspend fun sendCancellable(http: Call): AdminReadSender.Result =
    suspendCancellableCoroutine { continuation ->
      val job = scope.launch(Dispatchers.IO) {
        try {
          continuation.resume(sender.execute(http))
        } catch (error: Exception) {
          continuation.resumeWithException(error)
        }
      }
      continuation.invokeOnCancellation {
        http.cancel()
        job.cancel()
      }
    }

  /**
   * Performs the same cleanup as `worker`'s `finally`, but rejects as "cancelled" only when a
   * cause is given.
   */
  private fun cancelAndFinish(
    nativeCall: AtomicReference<Call?>,
    ownedTicket: AdminReadGuard.Ticket,
    settled: AtomicBoolean,
    call: PluginCall,
    cause: Throwable?,
  ) {
    nativeCall.getAndSet(null)?.cancel()
    guard.finish(ownedTicket)
    if (cause != null) rejectOnce(settled, call, "cancelled")
  }

  private fun rejectOnce(settled: AtomicBoolean, call: PluginCall, code: String) {
    // The first settle wins, and later codes are dropped.
    if (settled.compareAndSet(false, true)) call.reject(code, code)
  }

  private fun cancelCall(nativeCall: AtomicReference<Call?>, job: Job) {
    nativeCall.get()?.cancel()
    job.cancel()
  }

  /**
   * A WebView URL that `acceptsAccountPage` refuses fails as "unavailable".
   */
  internal fun requireLocalPage() {
    if (!LocalToolDocument.acceptsAccountPage(bridge.webView.url)) {
      throw AdminReadPolicy.Failure("unavailable")
    }
  }

  private fun requireKeys(value: JSONObject, allowed: Set<String>) {
    // Requests over 1024 serialized characters, or with more keys than allowed, are refused before
    // any key is inspected.
    if (value.toString().length > 1024 || value.length() > allowed.size) throw AdminReadPolicy.Failure("invalid_filter")
    val keys = value.keys()
    while (keys.hasNext()) if (keys.next() !in allowed) throw AdminReadPolicy.Failure("invalid_filter")
  }

  private fun strictString(value: JSONObject, key: String): String =
    value.opt(key) as? String ?: throw AdminReadPolicy.Failure("invalid_filter")

  private fun readFilters(data: JSONObject): Map<String, String> {
    // A missing `filters` entry yields an empty map. A non-object, more than 5 keys, or a
    // non-string value each fail as "invalid_filter".
    if (!data.has("filters")) return emptyMap()
    val value = data.opt("filters") as? JSONObject ?: throw AdminReadPolicy.Failure("invalid_filter")
    if (value.length() > 5) throw AdminReadPolicy.Failure("invalid_filter")
    return buildMap {
      val keys = value.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        put(key, strictString(value, key))
      }
    }
  }

  override fun handleOnDestroy() {
    // The session is invalidated first. Cancelling the scope then stops running work, which
    // triggers that work's cleanup before the plugin is torn down.
    guard.invalidateSession()
    scope.cancel()
    super.handleOnDestroy()
  }
}
