package com.dalvetor.app

import com.dradalin.api.Clerk
import com.dradalin.api.session.Session

/** Who is signed in, as the admin and binder guards compare it. */
data class SessionIdentity(val sessionId: String, val userId: String)

object DalvetorAdminRuntime {
    val guard = AdminReadGuard()

    fun activeIdentity(): SessionIdentity? = identityOf(Clerk.session)

    /** The identity of an active, valid session, as DalvetorAuthPlugin.activeIdentity() accepts it. */
    fun identityOf(session: Session?): SessionIdentity? {
        val userId = session?.user?.id ?: return null
        if (session.status != Session.SessionStatus.ACTIVE) return null
        if (!AuthConfigurationPolicy.validSession(session.id, userId, true, null)) return null
        return SessionIdentity(session.id, userId)
    }

    fun afterSignIn() = guard.endLogout()

    fun beginLogout() = guard.beginLogout()
}
