// Stand-in for the sign-in SDK's session and its tokens. A token is a JWT (HS256) naming the user and
// the session, valid for a minute; verifiedUserId is the check a backend makes of it.
package com.dradalin.api.session

import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Session(val id: String, val status: SessionStatus, val user: User?) {
    enum class SessionStatus { ACTIVE }
    class User(val id: String)
}

class TokenResource(val jwt: String)

suspend fun Session.fetchToken(): ClerkResult<TokenResource> {
    if (Clerk.session?.id != id) return ClerkResult.Failure(IllegalStateException("session ended"))
    val claims = JSONObject().put("sub", user?.id).put("sid", id).put("exp", System.currentTimeMillis() / 1000 + 60)
    val unsigned = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + encode(claims.toString().toByteArray())
    return ClerkResult.Success(TokenResource(unsigned + "." + sign(unsigned)))
}

fun verifiedUserId(jwt: String): String? {
    val parts = jwt.split(".")
    if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
    val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
    return claims.optString("sub").takeIf { it.isNotEmpty() && claims.optLong("exp") > System.currentTimeMillis() / 1000 }
}

private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

private fun sign(text: String) = encode(
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("stand-in signing key".toByteArray(), "HmacSHA256")) }.doFinal(text.toByteArray()),
)
