/*
 * Keeps three generation counters, the local-document and foreground flags, one cached Context and
 * a map of open Tickets by request id. An event that changes session, document or foreground calls
 * void: it drops the cached context and marks every open ticket cancelled, running its hook while
 * the lock is held. begin hands out tickets only under the current receipt. check and deliver
 * refuse a ticket whose context is no longer the cached one. onCancel and cancel run hooks outside
 * the lock.
 */
package com.dalvetor.app

import com.dalvetor.app.BinderPolicy.Failure
import java.util.UUID

/**
 * Generations of session, document and foreground. A context and its receipt belong to one state of
 * them, on the local document in the foreground; any change voids the receipt and cancels the
 * requests begun under it.
 */
class BinderGuard {
    /**
     * check compares a context by reference, so a newer context with equal fields still voids
     * tickets made under an older one.
     */
    class Context(
        val ownerId: String,
        val sessionGeneration: Long,
        val documentGeneration: Long,
        val foregroundGeneration: Long,
        val receipt: String,
    )

    class LocalToolContext(val kind: String, val protocolVersion: Int, val receipt: String)

    /**
     * cancelled and onCancel are written under the guard's lock; a later onCancel replaces the
     * hook.
     */
    class Ticket(val requestId: String, val context: Context) {
        var cancelled = false
        var onCancel: (() -> Unit)? = null
    }

    /**
     * Compared with data-class equality, so a new session id for the same user counts as a change.
     */
    private var owner: SessionIdentity? = null
    private var sessionGeneration = 0L
    private var documentGeneration = 0L
    private var foregroundGeneration = 0L
    private var localDocument = false
    private var foreground = false
    private var current: Context? = null
    private val tickets = HashMap<String, Ticket>()

    /**
     * A new page counts as non-local until documentLoaded says otherwise, so context refuses
     * between the two calls.
     */
    @Synchronized fun documentStarted() {
        localDocument = false
        documentGeneration++
        void()
    }

    @Synchronized fun documentLoaded(local: Boolean) {
        // Sets only the flag; no generation moves and nothing is voided.
        localDocument = local
    }

    @Synchronized fun foregroundChanged(foreground: Boolean) {
        this.foreground = foreground
        foregroundGeneration++
        void()
    }

    @Synchronized fun sessionEvent(identity: SessionIdentity?) {
        // An equal identity returns early, so a repeated sign-in neither moves the generation nor
        // cancels tickets.
        if (identity == owner) return
        owner = identity
        sessionGeneration++
        void()
    }

    /**
     * Voids without moving any generation.
     */
    @Synchronized fun localToolUnavailable() = void()

    @Synchronized fun localToolDocumentGeneration() = documentGeneration

    /** Hands on the local tool's context when its document is still the one asked from, for the expected owner. */
    @Synchronized fun deliverLocalToolContext(
        generation: Long,
        expectedOwnerId: String,
        identity: () -> SessionIdentity?,
        ready: () -> Boolean,
        deliver: (LocalToolContext) -> Unit,
    ) {
        // generation was read earlier from localToolDocumentGeneration. A page start since then
        // fails the call before ready or the identity is asked.
        if (generation != documentGeneration) throw Failure("cancelled")
        if (!ready()) throw Failure("unavailable")
        val context = context(identity())
        if (context.ownerId != expectedOwnerId) throw Failure("cancelled")
        deliver(LocalToolContext("dalvetor-binder", 1, context.receipt))
    }

    @Synchronized fun context(identity: SessionIdentity?): Context {
        if (identity == null) throw Failure("sign_in_required")
        // A changed identity voids the cache first, so a reused context always belongs to this
        // identity.
        sessionEvent(identity)
        if (!localDocument || !foreground) throw Failure("cancelled")
        // The context is kept until the next void, so repeated calls give the same receipt, a
        // 36-character UUID string.
        return current ?: Context(identity.userId, sessionGeneration, documentGeneration, foregroundGeneration, UUID.randomUUID().toString())
            .also { current = it }
    }

    /** A ticket for a request under the current receipt. */
    @Synchronized fun begin(requestId: String, receipt: String, identity: SessionIdentity?): Ticket {
        val context = context(identity)
        // A receipt from before a void differs from the fresh UUID and fails as cancelled.
        if (receipt != context.receipt) throw Failure("cancelled")
        // An id may be open once; after finish removes it, the same id can begin again.
        if (requestId in tickets) throw Failure("invalid_request")
        return Ticket(requestId, context).also { tickets[requestId] = it }
    }

    @Synchronized fun check(ticket: Ticket, identity: SessionIdentity?) {
        // Any void since begin makes current null or a new Context, so the ticket fails even if it
        // was not cancelled itself.
        if (ticket.cancelled || ticket.context !== current || identity != owner) throw Failure("cancelled")
    }

    @Synchronized fun deliver(ticket: Ticket, identity: SessionIdentity?, block: () -> Unit) {
        // The check and block share one lock hold, so no void can come between them.
        check(ticket, identity)
        block()
    }

    @Synchronized fun finish(ticket: Ticket) {
        // The two-argument remove drops the entry only while it is still this ticket, so a second
        // finish does nothing.
        tickets.remove(ticket.requestId, ticket)
    }

    fun onCancel(ticket: Ticket, hook: () -> Unit) {
        synchronized(this) {
            ticket.onCancel = hook
            if (!ticket.cancelled) return
        }
        // Runs here only when the ticket was already cancelled, so a hook set late still runs
        // once.
        hook()
    }

    fun cancel(requestId: String) {
        // An unknown id does nothing; the hook runs outside the lock.
        val ticket = synchronized(this) { tickets[requestId]?.also { it.cancelled = true } }
        ticket?.onCancel?.invoke()
    }

    private fun void() {
        current = null
        // The values are copied before the hooks run. Tickets stay in the map until finish removes
        // them.
        for (ticket in tickets.values.toList()) {
            ticket.cancelled = true
            ticket.onCancel?.invoke()
        }
    }
}
