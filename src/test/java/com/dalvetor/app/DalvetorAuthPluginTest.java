/*
 * Tests the auth plugin through bridge calls, and AuthConfigurationPolicy directly. It covers
 * availability with the shipped key, repeated sign-in, a cancelled hosted sign-in, token reads,
 * and what sign-out does to the binder and admin runtimes. The runtime checks read
 * DalvetorBinderRuntime and DalvetorAdminRuntime state to see what sign-in and sign-out changed.
 */
package com.dalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DalvetorAuthPluginTest extends Host {

    @Before
    public void startApp() throws Exception {
        start(null, null);
    }

    @Test
    public void availabilityIsConfiguredWithTheShippedKey() throws Exception {
        assertEquals("{\"configured\":true,\"reason\":null}", resolved("DalvetorAuth", "getAvailability", "{}").toString());
    }

    @Test
    public void signInAnswersTheUserOnceAndAgainAndGetSessionFollows() throws Exception {
        assertTrue(resolved("DalvetorAuth", "getSession", "{}").isNull("userId"));
        assertEquals("user_1", resolved("DalvetorAuth", "signIn", "{}").getString("userId"));
        // A second sign-in while signed in answers the same user rather than failing.
        assertEquals("user_1", resolved("DalvetorAuth", "signIn", "{}").getString("userId"));
        assertEquals("user_1", resolved("DalvetorAuth", "getSession", "{}").getString("userId"));
    }

    @Test
    public void cancelledHostedSignInRejects() throws Exception {
        // With this property set to empty, sign-in is expected to reject as cancelled; finally
        // clears it so later tests are unaffected.
        System.setProperty("dradalin.hostedUser", "");
        try {
            assertEquals("native_auth_cancelled", rejected("DalvetorAuth", "signIn", "{}"));
        } finally {
            System.clearProperty("dradalin.hostedUser");
        }
        assertTrue(resolved("DalvetorAuth", "getSession", "{}").isNull("userId"));
        // finishAuthChange enables the binder only on a successful sign-in, so it stays off.
        assertFalse(DalvetorBinderRuntime.INSTANCE.getEnabled());
    }

    @Test
    public void getTokenNeedsASignedInUser() throws Exception {
        assertEquals("sign_in_required", rejected("DalvetorAuth", "getToken", "{}"));
        resolved("DalvetorAuth", "signIn", "{}");
        org.json.JSONObject token = resolved("DalvetorAuth", "getToken", "{}");
        assertEquals("user_1", token.getString("userId"));
        // The token must have three dot-separated parts.
        assertEquals(3, token.getString("token").split("\\.").length);
    }

    @Test
    public void signOutEndsTheSessionAndBeginsBothLogouts() throws Exception {
        resolved("DalvetorAuth", "signIn", "{}");
        assertTrue(DalvetorBinderRuntime.INSTANCE.getEnabled());
        assertFalse(DalvetorAdminRuntime.INSTANCE.getGuard().isLoggingOut());
        resolved("DalvetorAuth", "signOut", "{}");
        assertTrue(resolved("DalvetorAuth", "getSession", "{}").isNull("userId"));
        assertFalse(DalvetorBinderRuntime.INSTANCE.getEnabled());
        // Sign-out leaves the admin guard in logout; afterSignIn, which calls endLogout, is what
        // ends it.
        assertTrue(DalvetorAdminRuntime.INSTANCE.getGuard().isLoggingOut());
    }

    @Test
    public void sessionRulesRefuseAnotherInactiveOrIncompleteSession() {
        assertTrue(AuthConfigurationPolicy.validSession("sess_1", "user_1", true, null));
        assertTrue(AuthConfigurationPolicy.validSession("sess_1", "user_1", true, "sess_1"));
        // An active, complete session still fails when it is not the expected one.
        assertFalse(AuthConfigurationPolicy.validSession("sess_1", "user_1", true, "sess_2"));
        assertFalse(AuthConfigurationPolicy.validSession("sess_1", "user_1", false, null));
        assertFalse(AuthConfigurationPolicy.validSession("", "user_1", true, null));
        assertFalse(AuthConfigurationPolicy.validSession("sess_1", null, true, null));
    }

    @Test
    public void keyRulesGiveAReasonForABlankOrMalformedKey() {
        assertNull(AuthConfigurationPolicy.reason("pk_live_abc123"));
        assertEquals("missing_publishable_key", AuthConfigurationPolicy.reason(" "));
        // Only pk_test_ and pk_live_ prefixes match.
        assertEquals("invalid_publishable_key", AuthConfigurationPolicy.reason("sk_test_abc123"));
        // The bare prefix fails: the pattern needs at least one character after it.
        assertEquals("invalid_publishable_key", AuthConfigurationPolicy.reason("pk_test_"));
    }
}
