/*
 * Tests the binder plugin through bridge calls, and BinderPolicy and BinderGuard directly. The
 * plugin tests sign in, take a receipt from getContext, and send requests under it. They check
 * that pausing, resuming or changing page voids the receipt and tells listeners. The policy tests
 * change one field of a valid body at a time and expect invalid_request. The guard test walks a
 * ticket through begin, cancel, finish and each kind of void.
 */
package com.dalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DalvetorBinderPluginTest extends Host {
    /**
     * A valid upload body; the tests below derive failing bodies by replacing one part of it.
     */
    private static final String PNG = "{\"file_name\":\"cat.png\",\"content_type\":\"image/png\",\"data_base64\":\"iVBORw0KGgo=\"}";

    @Before
    public void startApp() throws Exception {
        start(null, null);
    }

    private String receipt() throws Exception {
        // Uses request id c1 each time; getContext returns the cached receipt until a void.
        return resolved("DalvetorBinder", "getContext", "{\"requestId\":\"c1\"}").getString("receipt");
    }

    private static String request(String requestId, String receipt, String endpoint, String body) throws Exception {
        return new JSONObject().put("requestId", requestId).put("receipt", receipt).put("method", "POST")
                .put("endpoint", endpoint).put("bodyJson", body).toString();
    }

    @Test
    public void localToolContextAnswersOnTheLocalPageOnly() throws Exception {
        resolved("DalvetorAuth", "signIn", "{}");
        JSONObject context = resolved("DalvetorBinder", "getLocalToolContext", "{\"requestId\":\"t1\",\"expectedOwnerId\":\"user_1\"}");
        assertEquals("t1", context.getString("requestId"));
        assertEquals("dalvetor-binder", context.getString("kind"));
        assertEquals(1, context.getInt("protocolVersion"));
        // The local tool context carries the same receipt as getContext, because both come from
        // the guard's one cached context.
        assertEquals(receipt(), context.getString("receipt"));
        load("https://elsewhere.example/");
        // A page outside the local origin is not a local document, so the guard refuses as
        // cancelled.
        assertEquals("cancelled", rejected("DalvetorBinder", "getLocalToolContext", "{\"requestId\":\"t1\",\"expectedOwnerId\":\"user_1\"}"));
    }

    @Test
    public void getContextIsDisabledUntilSignIn() throws Exception {
        // Before any sign-in the binder runtime is not enabled, so getContext is refused.
        assertEquals("disabled", rejected("DalvetorBinder", "getContext", "{\"requestId\":\"c1\"}"));
        resolved("DalvetorAuth", "signIn", "{}");
        JSONObject answer = resolved("DalvetorBinder", "getContext", "{\"requestId\":\"c1\"}");
        assertEquals("c1", answer.getString("requestId"));
        // A receipt is UUID.randomUUID().toString(), always 36 characters.
        assertEquals(36, answer.getString("receipt").length());
        assertEquals("user_1", answer.getJSONObject("context").getString("ownerId"));
    }

    @Test
    public void requestsUploadReadAndSetAPhotoOnTheBackend() throws Exception {
        resolved("DalvetorAuth", "signIn", "{}");
        String receipt = receipt();
        JSONObject upload = resolved("DalvetorBinder", "request", request("q1", receipt, "images/upload", PNG));
        assertEquals("network", upload.getString("source"));
        assertEquals(receipt, upload.getString("receipt"));
        assertEquals(200, upload.getInt("status"));
        String url = upload.getJSONObject("body").getString("image_url");
        // The image_url returned by the upload feeds the read, so the two requests must run in
        // this order.
        JSONObject read = resolved("DalvetorBinder", "request", request("q2", receipt, "images/read", "{\"image_url\":\"" + url + "\"}"));
        assertEquals("iVBORw0KGgo=", read.getJSONObject("body").getString("data_base64"));
        String photo = "{\"revision\":0,\"record_id\":\"rec1\",\"image_url\":\"" + url + "\"}";
        // Setting the photo at revision 0 answers revision 1.
        assertEquals(1, resolved("DalvetorBinder", "request", request("q3", receipt, "collection/photo", photo)).getJSONObject("body").getInt("revision"));
        // The identical request again answers status 409 instead of a new revision.
        assertEquals(409, resolved("DalvetorBinder", "request", request("q4", receipt, "collection/photo", photo)).getInt("status"));
    }

    @Test
    public void requestRefusesABadBodyAndAStaleReceipt() throws Exception {
        resolved("DalvetorAuth", "signIn", "{}");
        String receipt = receipt();
        // A body with altered base64 data is refused by the policy as invalid_request.
        assertEquals("invalid_request", rejected("DalvetorBinder", "request", request("q1", receipt, "images/upload", PNG.replace("go=", "gp="))));
        // A pause and resume voids the receipt, so a request under the old receipt fails as
        // cancelled.
        controller.pause().resume();
        assertEquals("cancelled", rejected("DalvetorBinder", "request", request("q2", receipt, "images/upload", PNG)));
    }

    @Test
    public void cancelMakesTheRequestInFlightRejectCancelled() throws Exception {
        resolved("DalvetorAuth", "signIn", "{}");
        // The request and the cancel are both posted before either is answered, so the cancel
        // finds the request still open.
        String request = post("DalvetorBinder", "request", request("q1", receipt(), "images/upload", PNG));
        String cancel = post("DalvetorBinder", "cancel", "{\"requestId\":\"q1\"}");
        posted();
        assertEquals("cancelled", answer(request).getJSONObject("error").getString("code"));
        // The cancel itself succeeds, while the request it ended rejects.
        assertTrue(answer(cancel).getBoolean("success"));
    }

    private String[] listen() throws Exception {
        // One listener for each of the two events; their answers are read by the ids returned
        // here.
        String[] listeners = {post("DalvetorBinder", "addListener", "{\"eventName\":\"binderContextInvalidated\"}"),
                post("DalvetorBinder", "addListener", "{\"eventName\":\"localToolContextChanged\"}")};
        posted();
        return listeners;
    }

    @Test
    public void pauseResumeAndAPageChangeSendBothEventsAndVoidTheReceipt() throws Exception {
        resolved("DalvetorAuth", "signIn", "{}");
        String[] listeners = listen();
        String first = receipt();
        controller.pause().resume();
        idle();
        // Two events on each listener, for the pause and for the resume.
        assertEquals(2, messages(listeners[0]).size());
        assertEquals(2, messages(listeners[1]).size());
        String second = receipt();
        // The void dropped the cached context, so the next getContext makes a new receipt.
        assertNotEquals(first, second);

        // A new document: Capacitor drops the old page's listeners, and the new page adds its own before it has loaded.
        webView.loadUrl("https://localhost/");
        // The page start moves the document generation and voids the receipt before the new
        // listeners exist.
        bridge.getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        listeners = listen();
        bridge.getWebViewClient().onPageFinished(webView, "https://localhost/");
        idle();
        // Only the listeners added after the page start are read, and each hears one event.
        assertEquals(1, messages(listeners[0]).size());
        assertEquals(1, messages(listeners[1]).size());
        assertNotEquals(second, receipt());
    }

    private static void refused(String endpoint, String body) {
        // The body doubles as the assertion message, so a failure names the body that passed.
        assertEquals(body, "invalid_request", assertThrows(BinderPolicy.Failure.class, () -> BinderPolicy.requestBody("POST", endpoint, body)).code);
    }

    @Test
    public void policyAllowsTheNamedEndpointsByPostOnly() {
        // Only the /api/ prefix is added to an allowed endpoint.
        assertEquals(BinderPolicy.backend("/api/images/read"), BinderPolicy.url("POST", "images/read"));
        for (ThrowingRunnable bad : new ThrowingRunnable[] {() -> BinderPolicy.url("GET", "images/read"),
                () -> BinderPolicy.url("POST", "images/delete"), () -> BinderPolicy.url("POST", "../images/read")}) {
            assertThrows(BinderPolicy.Failure.class, bad);
        }
    }

    @Test
    public void policyChecksUploadKeysTypesAndBase64() {
        BinderPolicy.requestBody("POST", "images/upload", PNG);
        // Different base64 padding with a valid length is accepted.
        BinderPolicy.requestBody("POST", "images/upload", PNG.replace("iVBORw0KGgo=", "iVBORw0KGg=="));
        // An extra key is refused.
        refused("images/upload", PNG.replace("}", ",\"x\":1}"));
        // Another content type is refused.
        refused("images/upload", PNG.replace("image/png", "image/jpeg"));
        // A file name with nothing before the extension is refused.
        refused("images/upload", PNG.replace("cat.png", ".png"));
        // Base64 data whose length is not a multiple of four is refused.
        refused("images/upload", PNG.replace("iVBORw0KGgo=", "iVBORw0KGgo"));
        // Empty data is refused.
        refused("images/upload", PNG.replace("iVBORw0KGgo=", ""));
        refused("images/upload", PNG.replace("iVBORw0KGgo=", "iVBORw0KGh=="));
        // A character outside the base64 alphabet is refused.
        refused("images/upload", PNG.replace("iVBORw0KGgo=", "iVBORw0K*go="));
        // An array holding the object is not one JSON object.
        refused("images/upload", "[" + PNG + "]");
        // Data this long pushes the body past MAX_JSON_BYTES.
        refused("images/upload", PNG.replace("iVBORw0KGgo=", "A".repeat(NativePhotoPolicy.MAX_JSON_BYTES)));
    }

    @Test
    public void policyChecksPhotoRevisionRecordAndImageUrl() {
        // An image URL of the accepted shape: backend host, uploads path, 32 hex characters, then
        // the file name.
        String url = "https://backend.example/api/images/view/uploads/0123456789abcdef0123456789abcdef_cat.png";
        String photo = "{\"revision\":7,\"record_id\":\"rec1\",\"image_url\":\"" + url + "\"}";
        BinderPolicy.requestBody("POST", "collection/photo", photo);
        BinderPolicy.requestBody("POST", "images/read", "{\"image_url\":\"" + url + "\"}");
        // A negative revision is refused.
        refused("collection/photo", photo.replace("7", "-1"));
        // A very large revision is refused.
        refused("collection/photo", photo.replace("7", "9007199254740991"));
        // A fractional revision is refused; it reaches the validator as BigDecimal 7.5.
        refused("collection/photo", photo.replace("7", "7.5"));
        // A revision given as a string is refused.
        refused("collection/photo", photo.replace("7", "\"7\""));
        // A blank record id is refused.
        refused("collection/photo", photo.replace("rec1", " "));
        // An image URL on another host is refused.
        refused("collection/photo", photo.replace("https://backend.example", "https://other.example"));
        // The image URL must keep the hex prefix of the file name.
        refused("images/read", "{\"image_url\":\"" + url.replace("0123456789abcdef_", "_") + "\"}");
        // An unlisted extension is refused.
        refused("images/read", "{\"image_url\":\"" + url.replace(".png", ".exe") + "\"}");
    }

    @Test
    public void guardVoidsReceiptsAndCancelsTicketsOnEachChange() {
        BinderGuard guard = new BinderGuard();
        SessionIdentity user = new SessionIdentity("sess_1", "user_1");
        guard.foregroundChanged(true);
        // In the foreground but with no local document loaded, context refuses.
        assertEquals("cancelled", assertThrows(BinderPolicy.Failure.class, () -> guard.context(user)).code);
        guard.documentLoaded(true);
        BinderGuard.Context context = guard.context(user);
        // The same object comes back until a void.
        assertSame(context, guard.context(user));
        AtomicInteger cancels = new AtomicInteger();
        BinderGuard.Ticket ticket = guard.begin("q1", context.getReceipt(), user);
        // The hook is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        guard.onCancel(ticket, () -> { cancels.incrementAndGet(); return kotlin.Unit.INSTANCE; });
        // q1 is still open, so a second begin with it fails.
        assertThrows(BinderPolicy.Failure.class, () -> guard.begin("q1", context.getReceipt(), user));
        guard.cancel("q1");
        assertEquals(1, cancels.get());
        assertThrows(BinderPolicy.Failure.class, () -> guard.check(ticket, user));
        guard.finish(ticket);
        // A second finish leaves the map unchanged.
        guard.finish(ticket);

        // After finish, the id q1 can begin again under the same receipt.
        BinderGuard.Ticket next = guard.begin("q1", context.getReceipt(), user);
        guard.onCancel(next, () -> { cancels.incrementAndGet(); return kotlin.Unit.INSTANCE; });
        guard.check(next, user);
        // A new identity voids and runs the hook of the open ticket only; the first ticket was
        // already finished.
        guard.sessionEvent(new SessionIdentity("sess_2", "user_2"));
        assertEquals(2, cancels.get());
        // context(user) switches the owner back and voids again, so the old receipt no longer
        // matches.
        assertThrows(BinderPolicy.Failure.class, () -> guard.begin("q2", context.getReceipt(), user));
        assertNotEquals(context.getReceipt(), guard.context(user).getReceipt());
        guard.documentStarted();
        // A page start clears the local-document flag, so context refuses until
        // documentLoaded(true).
        assertThrows(BinderPolicy.Failure.class, () -> guard.context(user));
    }
}
