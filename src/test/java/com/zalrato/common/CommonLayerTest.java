/*
 * Checks the shared service layer: the payload cipher, how gateway replies become
 * DEServiceResponse and DEServiceError, and how DEConnectionManager rotates its base gateway
 * addresses. Replies pass through receive, which seals and unseals the JSON before parsing, so
 * parsing is tested on the same path a real reply takes.
 */
package com.zalrato.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.zalrato.common.cripto.DECriptonico;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommonLayerTest {

    /**
     * The Robolectric application, used to turn mapped error codes into resource strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private DEServiceResponse receive(String reply) throws Exception {
        // As DEVolleyQueue reads a gateway reply: decrypt the body, parse it, hand it to the manager.
        byte[] body = DECriptonico.encryptByteArray(reply.getBytes(StandardCharsets.UTF_8));
        return DEConnectionManager.getServiceResponse(new JSONObject(new String(DECriptonico.decryptByteArray(body))));
    }

    @Test
    public void cipherRoundTripCarriesAnOkReply() throws Exception {
        // Readies the cipher before the round trip below.
        DECriptonico.prepare();
        // The text holds non-ASCII characters, so the round trip covers multi-byte text; getBytes
        // and new String both use the default charset, so the two sides match.
        String post = "{\"class\":\"responsible\",\"method\":\"logout\",\"parameters\":{\"registerCode\":\"ção\"}}";
        byte[] sealed = DECriptonico.encryptByteArray(post.getBytes());
        // The sealed bytes must differ from the text, or the equality after decrypt would prove
        // nothing.
        assertNotEquals(post, new String(sealed));
        assertEquals(post, new String(DECriptonico.decryptByteArray(sealed)));

        DEServiceResponse ok = receive("{\"response\":true,\"serviceError\":null,\"data\":{}}");
        assertTrue(ok.isResponseOk());
    }

    @Test
    public void errorRepliesKeepTheirCodeAndMessage() throws Exception {
        // ER80 is a code the app maps: the message it shows comes from the app, not from the
        // server's "x".
        DEServiceResponse wrong = receive("{\"response\":false,\"serviceError\":{\"code\":\"ER80\",\"message\":\"x\"}}");
        assertFalse(wrong.isResponseOk());
        DEServiceError error = wrong.getServiceError();
        assertEquals("ER80", error.getCode());
        assertTrue(error.isErrorMapped());
        assertFalse(error.isInternalError());
        assertNotEquals("x", error.getMappedErrorMessage(context));

        // A code the app doesn't map falls back to the message the server sent.
        DEServiceError unknown = receive("{\"response\":false,\"serviceError\":{\"code\":\"ZZ1\",\"message\":\"Falhou\"}}")
                .getServiceError();
        assertFalse(unknown.isErrorMapped());
        assertEquals("Falhou", unknown.getMappedErrorMessage(context));

        DEServiceError internal = new DEServiceError(context, "Internal.Error.NoInternet");
        assertTrue(internal.isInternalError());
        // save and the constructor that takes its output must round-trip an internal error,
        // keeping both its code and its message.
        DEServiceError reloaded = new DEServiceError(internal.save());
        assertEquals("Internal.Error.NoInternet", reloaded.getCode());
        assertEquals(internal.getMappedErrorMessage(context), reloaded.getMappedErrorMessage(context));
    }

    @Test
    public void gatewayRotatesThroughTheConfiguredAddressesAndDevModeWins() {
        String first = DEConnectionManager.getBaseGatewayAddress();
        assertTrue(first.endsWith("/"));
        // Two rotations bring back the first address, so the test expects exactly two addresses in
        // the cycle.
        DEConnectionManager.rotateBaseGatewayAddress();
        String second = DEConnectionManager.getBaseGatewayAddress();
        assertNotEquals(first, second);
        DEConnectionManager.rotateBaseGatewayAddress();
        assertEquals(first, DEConnectionManager.getBaseGatewayAddress());

        // enableDevMode is static and shared by every test in the JVM, so it is reset in finally;
        // otherwise later tests would see the dev address.
        DEConnectionManager.enableDevMode = true;
        try {
            assertEquals("https://dev.school-diary.example/", DEConnectionManager.getBaseGatewayAddress());
        } finally {
            DEConnectionManager.enableDevMode = false;
        }
    }
}
