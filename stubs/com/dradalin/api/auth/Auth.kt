// Stand-in for the sign-in SDK's auth API. Hosted sign-in signs in the user named by the system
// property dradalin.hostedUser (default "user_1"); a blank name is the user cancelling it.
package com.dradalin.api.auth

import com.dradalin.api.Clerk
import com.dradalin.api.hostedauth.HostedAuthCancellationException
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.Session
import com.dradalin.api.session.fetchToken
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow

sealed class AuthEvent {
    class SessionChanged(val session: Session?) : AuthEvent()
}

class Auth internal constructor() {
    val events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 16)

    suspend fun startHostedAuth(): ClerkResult<Session> {
        val user = System.getProperty("dradalin.hostedUser", "user_1")
        if (user.isBlank()) return ClerkResult.Failure(HostedAuthCancellationException())
        val session = Session("sess_" + UUID.randomUUID(), Session.SessionStatus.ACTIVE, Session.User(user))
        Clerk.switchTo(session)
        return ClerkResult.Success(session)
    }

    suspend fun getToken(): ClerkResult<String> =
        when (val token = Clerk.session?.fetchToken()) {
            is ClerkResult.Success -> ClerkResult.Success(token.value.jwt)
            else -> ClerkResult.Failure(IllegalStateException("signed out"))
        }

    suspend fun signOut(): ClerkResult<Unit> {
        Clerk.switchTo(null)
        return ClerkResult.Success(Unit)
    }
}
