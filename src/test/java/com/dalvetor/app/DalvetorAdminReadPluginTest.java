/*
 * Tests the admin read plugin through bridge calls, and AdminReadGuard and AdminReadPolicy
 * directly. resolved gives a call's answer object and rejected gives its error code. Each test
 * starts on the account page, the only page where the plugin answers. On other local pages it
 * answers unavailable.
 */
package com.dalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DalvetorAdminReadPluginTest extends Host {

    @Before
    public void startOnAccountPage() throws Exception {
        start(null, null);
        load("https://localhost/account");
    }

    @Test
    public void getSessionFollowsSignInAndLogoutOnTheAccountPageOnly() throws Exception {
        JSONObject signedOut = resolved("DalvetorAdminRead", "getSession", "{}");
        assertTrue(signedOut.isNull("userId"));
        assertFalse(signedOut.getBoolean("enabled"));
        resolved("DalvetorAuth", "signIn", "{}");
        JSONObject signedIn = resolved("DalvetorAdminRead", "getSession", "{}");
        assertEquals("user_1", signedIn.getString("userId"));
        // Sign-in changes the identity, so the generation reported by getSession moves.
        assertNotEquals(signedOut.getLong("generation"), signedIn.getLong("generation"));
        resolved("DalvetorAuth", "signOut", "{}");
        assertTrue(resolved("DalvetorAdminRead", "getSession", "{}").isNull("userId"));
        load("https://localhost/");
        // Leaving the account page makes even getSession refuse.
        assertEquals("unavailable", rejected("DalvetorAdminRead", "getSession", "{}"));
    }

    @Test
    public void requestReadIsDisabledOnTheAccountPageAndUnavailableElsewhere() throws Exception {
        // On the account page but not signed in, reads are refused as disabled.
        assertEquals("disabled", rejected("DalvetorAdminRead", "requestRead", "{\"requestId\":\"r1\"}"));
        load("https://localhost/");
        assertEquals("unavailable", rejected("DalvetorAdminRead", "requestRead", "{\"requestId\":\"r1\"}"));
    }

    @Test
    public void cancelReadTakesExactlyOneStringRequestId() throws Exception {
        resolved("DalvetorAdminRead", "cancelRead", "{\"requestId\":\"r1\"}");
        // A missing id, an extra key, a number id and an id with a space all fail as
        // invalid_filter.
        for (String bad : new String[] {"{}", "{\"requestId\":\"r1\",\"x\":\"y\"}", "{\"requestId\":1}", "{\"requestId\":\"r 1\"}"}) {
            assertEquals(bad, "invalid_filter", rejected("DalvetorAdminRead", "cancelRead", bad));
        }
    }

    @Test
    public void adminSessionChangedIsToldOncePerIdentityChange() throws Exception {
        String listener = post("DalvetorAdminRead", "addListener", "{\"eventName\":\"adminSessionChanged\"}");
        posted();
        resolved("DalvetorAuth", "signIn", "{}");
        // The second sign-in keeps the same identity. Only the first sign-in and the sign-out
        // change it, hence two events.
        resolved("DalvetorAuth", "signIn", "{}");
        resolved("DalvetorAuth", "signOut", "{}");
        idle();
        List<JSONObject> events = messages(listener);
        assertEquals(2, events.size());
        assertEquals("user_1", events.get(0).getJSONObject("data").getString("userId"));
        assertTrue(events.get(1).getJSONObject("data").isNull("userId"));
    }

    @Test
    public void guardMovesItsGenerationWithIdentityAndLogoutAndVoidsOlderTickets() {
        AdminReadGuard guard = new AdminReadGuard();
        SessionIdentity user = new SessionIdentity("sess_1", "user_1");
        guard.observeIdentity(user);
        long generation = guard.generation();
        // This is an equal but separate SessionIdentity; data-class equality keeps the generation.
        guard.observeIdentity(new SessionIdentity("sess_1", "user_1"));
        assertEquals(generation, guard.generation());
        AdminReadGuard.Ticket ticket = new AdminReadGuard.Ticket("r1", generation, user);
        guard.check(ticket, user);
        // The same user under another session id is a different identity, so the check fails.
        assertThrows(AdminReadPolicy.Failure.class, () -> guard.check(ticket, new SessionIdentity("sess_2", "user_1")));
        guard.cancel("r1");
        assertThrows(AdminReadPolicy.Failure.class, () -> guard.check(ticket, user));
        // finish removes the id from the cancelled set, so the same ticket passes again.
        guard.finish(ticket);
        guard.check(ticket, user);
        guard.beginLogout();
        assertTrue(guard.isLoggingOut());
        // beginLogout moves the generation, so a ticket taken before it fails.
        assertThrows(AdminReadPolicy.Failure.class, () -> guard.check(ticket, user));
        guard.endLogout();
        assertFalse(guard.isLoggingOut());
        // endLogout moves the generation once more, so it ends different from the value read at
        // the start.
        assertNotEquals(generation, guard.generation());
    }

    @Test
    public void requestIdsAreOneToSixtyFourSafeCharacters() {
        assertEquals("r-1_A", AdminReadPolicy.requestId("r-1_A"));
        AdminReadPolicy.requestId("a".repeat(64));
        // An empty id, 65 characters, a space and a slash all fall outside REQUEST_ID.
        for (String bad : new String[] {"", "a".repeat(65), "r 1", "r/1"}) {
            assertEquals("invalid_filter", assertThrows(AdminReadPolicy.Failure.class, () -> AdminReadPolicy.requestId(bad)).code);
        }
    }
}
