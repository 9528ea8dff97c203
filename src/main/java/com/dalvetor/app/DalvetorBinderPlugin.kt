/*
 * A Capacitor plugin gives the web page four calls, getLocalToolContext, getContext, request and
 * cancel, and each runs on a main-thread coroutine scope and ends in resolve or a reject whose
 * code comes from a Failure. Lifecycle hooks, WebView page events and Clerk session and
 * initialization flows update the shared guard and then emit binderContextInvalidated and
 * localToolContextChanged, so the page knows its context is stale. request checks the call's JSON
 * and takes a ticket from the guard. A lazily started job then waits for Clerk, fetches a session
 * JWT under operationMutex, sends the prepared HTTP call on the IO dispatcher and re-checks
 * ticket, document and enabled state between steps. A per-request completed flag lets the job, its
 * completion handler and the guard's cancel hook race without settling a call twice.
 */
package com.dalvetor.app

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import com.dalvetor.app.BinderPolicy.Failure
import com.dradalin.api.Clerk
import com.dradalin.api.auth.AuthEvent
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.fetchToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.WebViewListener
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import org.json.JSONObject

@CapacitorPlugin(name = "DalvetorBinder")
class DalvetorBinderPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Main.immediate runs
     * on the main thread without re-dispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sender by lazy { BinderSender() }
    /**
     * Read from the runtime on every access rather than cached.
     */
    private val guard: BinderGuard get() = DalvetorBinderRuntime.guard
    /**
     * Kept in a property so that listen and stopListening receive the same function instance.
     */
    private val runtimeChanged: () -> Unit = { bridge.executeOnMainThread { changed() } }

    private fun local(url: String?): Boolean = LocalToolDocument.accepts(url)

    /**
     * Rejects with "cancelled" unless LocalToolDocument accepts the WebView's current URL.
     */
    private fun requireLocal() {
        if (!local(bridge.webView.url)) throw Failure("cancelled")
    }

    override fun load() {
        guard.documentStarted()
        DalvetorBinderRuntime.listen(runtimeChanged)
        // Posted: Bridge.Builder replaces the bridge's WebView listeners after the plugins load.
        bridge.executeOnMainThread { bridge.addWebViewListener(listener) }
        // Unconfined with UNDISPATCHED starts collecting inside load itself, so the guard is
        // updated on the emitting thread and only the notification is posted to main.
        scope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            Clerk.auth.events.collect {
                if (it is AuthEvent.SessionChanged) {
                    guard.sessionEvent(DalvetorBinderRuntime.identityOf(it.session))
                    bridge.executeOnMainThread { changed() }
                }
            }
        }
        // Collected on the scope's main dispatcher, so changed can be called directly.
        scope.launch {
            Clerk.sessionFlow.collect {
                guard.sessionEvent(DalvetorBinderRuntime.identityOf(it))
                changed()
            }
        }
        scope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            Clerk.isInitialized.collect {
                // Only a false value has an effect: the local tool is marked unavailable, and only
                // localToolChanged fires.
                if (!it) {
                    guard.localToolUnavailable()
                    bridge.executeOnMainThread { localToolChanged() }
                }
            }
        }
    }

    private fun localToolChanged() {
        notifyListeners("localToolContextChanged", JSObject())
    }

    /**
     * Emits both events, the binder invalidation first.
     */
    private fun changed() {
        notifyListeners("binderContextInvalidated", JSObject())
        localToolChanged()
    }

    /**
     * Page start, load error, HTTP error and renderer loss all reset the document, and only
     * onPageLoaded reports whether the new URL is local.
     */
    private val listener = object : WebViewListener() {
        override fun onPageStarted(webView: WebView) { guard.documentStarted(); changed() }
        override fun onPageLoaded(webView: WebView) { guard.documentLoaded(local(webView.url)); changed() }
        override fun onReceivedError(webView: WebView) { guard.documentStarted(); changed() }
        override fun onReceivedHttpError(webView: WebView) { guard.documentStarted(); changed() }
        override fun onRenderProcessGone(webView: WebView, detail: RenderProcessGoneDetail): Boolean {
            guard.documentStarted()
            changed()
            return false
        }
    }

    /**
     * The guard is updated and the page notified before the base class handles the pause; resume
     * does the same.
     */
    override fun handleOnPause() {
        guard.foregroundChanged(false)
        changed()
        super.handleOnPause()
    }

    override fun handleOnResume() {
        guard.foregroundChanged(true)
        changed()
        super.handleOnResume()
    }

    /**
     * Resets document and foreground state, detaches both listeners, then cancels the scope, which
     * cancels every job launched from it, including running requests.
     */
    override fun handleOnDestroy() {
        guard.documentStarted()
        guard.foregroundChanged(false)
        bridge.removeWebViewListener(listener)
        DalvetorBinderRuntime.stopListening(runtimeChanged)
        scope.cancel()
        super.handleOnDestroy()
    }

    /**
     * documentValid and foreground are always sent as true; the generations and owner come from
     * the guard's context.
     */
    private fun context(c: BinderGuard.Context): JSObject = JSObject()
        .put("ownerId", c.ownerId)
        .put("sessionGeneration", c.sessionGeneration)
        .put("documentGeneration", c.documentGeneration)
        .put("foregroundGeneration", c.foregroundGeneration)
        .put("documentValid", true)
        .put("foreground", true)

    /**
     * Equal counts plus every key being expected means an exact key set, since JSON keys are
     * unique: {"requestId":"a","x":1} against {"requestId"} fails on 2 ≠ 1.
     */
    private fun keys(data: JSONObject, expected: Set<String>) {
        if (data.length() != expected.size) throw Failure("invalid_request")
        for (key in data.keys()) if (key !in expected) throw Failure("invalid_request")
    }

    /**
     * Only a JSON string passes; a missing key, null or a number gives invalid_request.
     */
    private fun string(data: JSONObject, key: String): String =
        data.opt(key) as? String ?: throw Failure("invalid_request")

    private fun enabled() {
        if (!DalvetorBinderRuntime.enabled) throw Failure("disabled")
    }

    /**
     * Only the first caller to flip the flag rejects, with the code used as both code and message.
     */
    private fun rejectOnce(completed: AtomicBoolean, call: PluginCall, code: String) {
        if (completed.compareAndSet(false, true)) call.reject(code, code)
    }

    @PluginMethod
    fun getLocalToolContext(call: PluginCall) {
        // Captured synchronously, before the coroutine runs, so the guard compares against the
        // document as it was when the call arrived.
        val generation = guard.localToolDocumentGeneration()
        scope.launch {
            try {
                keys(call.data, setOf("requestId", "expectedOwnerId"))
                val id = BinderPolicy.requestId(string(call.data, "requestId"))
                val expectedOwnerId = string(call.data, "expectedOwnerId")
                // Unlike requireLocal, a non-local page here also resets the document and notifies
                // before rejecting.
                if (!local(bridge.webView.url)) {
                    guard.documentStarted()
                    changed()
                    throw Failure("cancelled")
                }
                // The call is resolved only from inside the callback handed to the guard, which
                // also receives lambdas for the current identity and Clerk readiness.
                guard.deliverLocalToolContext(
                    generation,
                    expectedOwnerId,
                    { DalvetorBinderRuntime.activeIdentity() },
                    { DalvetorClerkRuntime.configured && Clerk.isInitialized.value },
                ) {
                    call.resolve(
                        JSObject()
                            .put("requestId", id)
                            .put("kind", it.kind)
                            .put("protocolVersion", it.protocolVersion)
                            .put("receipt", it.receipt)
                    )
                }
            } catch (failure: Failure) {
                call.reject(failure.code, failure.code)
            } catch (_: Exception) {
                // Unexpected exceptions, unlike Failure, also mark the local tool unavailable.
                guard.localToolUnavailable()
                call.reject("unavailable", "unavailable")
            }
        }
    }

    @PluginMethod
    fun getContext(call: PluginCall) {
        scope.launch {
            try {
                // The locality check comes before payload checks, so a non-local page always gets
                // "cancelled".
                requireLocal()
                keys(call.data, setOf("requestId"))
                enabled()
                val id = BinderPolicy.requestId(string(call.data, "requestId"))
                val ctx = guard.context(DalvetorBinderRuntime.activeIdentity())
                call.resolve(JSObject().put("context", context(ctx)).put("receipt", ctx.receipt).put("requestId", id))
            } catch (failure: Failure) {
                call.reject(failure.code, failure.code)
            } catch (_: Exception) {
                call.reject("unavailable", "unavailable")
            }
        }
    }

    @PluginMethod
    fun request(call: PluginCall) {
        scope.launch {
            // Set once the HTTP call is prepared, so the cancel hook and cleanup paths can abort
            // it.
            val startedCall = AtomicReference<Call>(null)
            val completed = AtomicBoolean(false)
            var ticket: BinderGuard.Ticket? = null
            val method: String
            val id: String
            val endpoint: String
            val body: String?
            try {
                requireLocal()
                enabled()
                val data = call.data
                method = string(data, "method")
                // method is read first because the allowed keys depend on it: GET takes exactly
                // four keys, any other method exactly five including bodyJson.
                keys(data, if (method == "GET") setOf("requestId", "receipt", "method", "endpoint") else setOf("requestId", "receipt", "method", "endpoint", "bodyJson"))
                id = BinderPolicy.requestId(string(data, "requestId"))
                val receipt = string(data, "receipt")
                // The receipt must be exactly 36 characters long.
                if (receipt.length != 36) throw Failure("invalid_request")
                endpoint = string(data, "endpoint")
                BinderPolicy.url(method, endpoint)
                body = if (method == "GET") null else string(data, "bodyJson")
                BinderPolicy.requestBody(method, endpoint, body)
                ticket = guard.begin(id, receipt, DalvetorBinderRuntime.activeIdentity())
            } catch (failure: Failure) {
                ticket?.let(guard::finish)
                rejectOnce(completed, call, failure.code); return@launch
            } catch (_: Exception) {
                ticket?.let(guard::finish)
                rejectOnce(completed, call, "unavailable"); return@launch
            }
            val owned = ticket!!
            try {
                // LAZY so the cancel hook and completion handler are registered before the body
                // can run.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        // One timeout, chosen per endpoint, covers the readiness wait, token
                        // fetch, send and delivery.
                        withTimeout(BinderPolicy.timeoutMs(endpoint)) {
                            DalvetorClerkRuntime.waitUntilReady()
                            guard.check(owned, DalvetorBinderRuntime.activeIdentity())
                            requireLocal()
                            enabled()
                            // A held mutex makes this request fail with "busy" rather than wait.
                            if (!DalvetorClerkRuntime.operationMutex.tryLock()) throw Failure("busy")
                            val httpCall = try {
                                val session = Clerk.session ?: throw Failure("sign_in_required")
                                guard.check(owned, DalvetorBinderRuntime.identityOf(session))
                                val jwt = when (val token = session.fetchToken()) {
                                    is ClerkResult.Success -> token.value.jwt
                                    else -> throw Failure("sign_in_required")
                                }
                                guard.check(owned, DalvetorBinderRuntime.activeIdentity())
                                requireLocal()
                                enabled()
                                sender.prepare(method, endpoint, body, jwt) { enabled(); guard.check(owned, DalvetorBinderRuntime.activeIdentity()) }
                            } finally {
                                // Released only after tryLock succeeded, whether preparing the
                                // call threw or not.
                                DalvetorClerkRuntime.operationMutex.unlock()
                            }
                            startedCall.set(httpCall)
                            guard.check(owned, DalvetorBinderRuntime.activeIdentity())
                            requireLocal()
                            val result = sendCancellable(httpCall)
                            guard.check(owned, DalvetorBinderRuntime.activeIdentity())
                            requireLocal()
                            enabled()
                            // Only a 200 response forwards its JSON; any other status is reported
                            // with an empty body.
                            val reportedBody = if (result.status == 200) JSObject(result.json) else JSObject()
                            val payload = JSObject()
                                .put("requestId", id)
                                .put("receipt", owned.context.receipt)
                                .put("context", context(owned.context))
                                .put("source", "network")
                                .put("status", result.status)
                                .put("body", reportedBody)
                            // The guard decides whether to deliver, and the flag still stops a
                            // second settle.
                            guard.deliver(owned, DalvetorBinderRuntime.activeIdentity()) {
                                if (completed.compareAndSet(false, true)) call.resolve(payload)
                            }
                            // A 401 or 403 clears the guard's session identity and tells the page.
                            if (result.status == 401 || result.status == 403) {
                                guard.sessionEvent(null)
                                changed()
                            }
                        }
                    } catch (_: TimeoutCancellationException) {
                        rejectOnce(completed, call, "timeout")
                    } catch (failure: Failure) {
                        rejectOnce(completed, call, failure.code)
                    } catch (cancelled: CancellationException) {
                        rejectOnce(completed, call, "cancelled")
                        // Rethrown so the job ends cancelled and its completion handler sees a
                        // non-null cause.
                        throw cancelled
                    } catch (_: Exception) {
                        rejectOnce(completed, call, "unavailable")
                    } finally {
                        // getAndSet(null) ensures the started call is cancelled by only one of
                        // this block and the completion handler.
                        startedCall.getAndSet(null)?.cancel()
                        guard.finish(owned)
                    }
                }
                // The job is cancelled first: a call cancelled before it would resume the job with
                // its IOException, and the request would reject "unavailable".
                guard.onCancel(owned) {
                    job.cancel()
                    startedCall.get()?.cancel()
                }
                // Also runs when the job is cancelled before starting, where its body and finally
                // never ran, so the ticket is finished and the call rejected "cancelled" if still
                // open.
                job.invokeOnCompletion {
                    startedCall.getAndSet(null)?.cancel()
                    guard.finish(owned)
                    if (it != null) rejectOnce(completed, call, "cancelled")
                }
                job.start()
            } catch (failure: Failure) {
                guard.finish(owned)
                rejectOnce(completed, call, failure.code)
            } catch (_: Exception) {
                guard.finish(owned)
                rejectOnce(completed, call, "unavailable")
            }
        }
    }

    /**
     * Runs the blocking execute on an IO worker and suspends until it resumes; cancelling the
     * waiting coroutine cancels both the HTTP call and the worker.
     */
    private suspend fun sendCancellable(httpCall: Call): BinderSender.Result =
        suspendCancellableCoroutine { continuation ->
            val worker = scope.launch(Dispatchers.IO) {
                try { continuation.resume(sender.execute(httpCall)) } catch (failure: Exception) { continuation.resumeWithException(failure) }
            }
            continuation.invokeOnCancellation { httpCall.cancel(); worker.cancel() }
        }

    @PluginMethod
    fun cancel(call: PluginCall) {
        // Any exception, including a Failure with its own code, is reported as "cancelled".
        scope.launch {
            try {
                requireLocal()
                keys(call.data, setOf("requestId"))
                guard.cancel(string(call.data, "requestId"))
                call.resolve()
            } catch (_: Exception) {
                call.reject("cancelled", "cancelled")
            }
        }
    }
}
