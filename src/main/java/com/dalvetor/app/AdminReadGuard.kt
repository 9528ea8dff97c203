package com.dalvetor.app

/**
 * Who may read, and which reads are still good: the generation moves with each change of identity,
 * logout or invalidation, and a ticket holds only for the generation and identity it was taken in.
 */
class AdminReadGuard {
    class Ticket(val requestId: String, val generation: Long, val identity: SessionIdentity?)

    private var identity: SessionIdentity? = null
    private var generation = 0L
    private var loggingOut = false
    private val cancelled = HashSet<String>()

    @Synchronized fun observeIdentity(next: SessionIdentity?) {
        if (next != identity) {
            identity = next
            generation++
        }
    }

    @Synchronized fun isLoggingOut() = loggingOut

    @Synchronized fun generation() = generation

    @Synchronized fun beginLogout() {
        loggingOut = true
        generation++
    }

    @Synchronized fun endLogout() {
        loggingOut = false
        generation++
    }

    @Synchronized fun invalidateSession() {
        identity = null
        generation++
    }

    @Synchronized fun cancel(requestId: String) {
        cancelled += requestId
    }

    @Synchronized fun check(ticket: Ticket, current: SessionIdentity?) {
        if (ticket.requestId in cancelled || ticket.generation != generation || current != ticket.identity) {
            throw AdminReadPolicy.Failure("cancelled")
        }
    }

    @Synchronized fun deliver(ticket: Ticket, current: SessionIdentity?, block: () -> Unit) {
        check(ticket, current)
        block()
    }

    @Synchronized fun finish(ticket: Ticket) {
        cancelled -= ticket.requestId
    }
}
