/*
 * Checks how OkRequest turns a JSON reply into its onResponse or onError callback, and checks
 * OkHttpManager's file download, against a JDK HttpServer on a free loopback port. Each request
 * gets the body and status fields as they were set just before it. answer() turns the callback
 * into a string by polling while running the main looper. The encoded-data test builds its
 * ciphertext with the algorithm and key that Base64Of3Des exposes.
 */
package com.selvono.net;

import android.util.Base64;

import com.selvono.utils.Base64Of3Des;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** OkRequest's success test, its error text and its isEncoded decoding, and OkHttpManager's download, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class OkRequestTest {
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String body;
    private volatile int status;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, so the client receives the whole reply.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sends a get that the server answers with the given body; returns "ok:<json>" or "err:<text>". */
    private String answer(int code, String reply, boolean backAllErrMsg) throws Exception {
        body = reply;
        status = code;
        final String[] result = new String[1];
        OkRequest request = OkHttpManager.request(RuntimeEnvironment.getApplication(), OkHttpManager.REQUEST_TYPE.get)
                .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/r");
        // When true, a failure passes on the whole reply instead of the chosen message field.
        request.setBackAllErrMsg(backAllErrMsg);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onError(String error) {
                result[0] = "err:" + error;
            }

            @Override
            public void onResponse(JSONObject response) {
                result[0] = "ok:" + response;
            }
        });
        // Polls for up to 1000 rounds of 10 ms, about 10 s, idling the main looper each time so
        // callbacks posted to it run; the result stays null if neither callback came.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    @Test
    public void anyOfTheStatusFieldsMeansSuccess() throws Exception {
        // Each of these field-and-value shapes counts as success by itself.
        assertTrue(answer(200, "{\"resultCode\":\"200\"}", false).startsWith("ok:"));
        assertTrue(answer(200, "{\"resCode\":200}", false).startsWith("ok:"));
        assertTrue(answer(200, "{\"status\":\"SUCCESS\"}", false).startsWith("ok:"));
        assertTrue(answer(200, "{\"status\":true}", false).startsWith("ok:"));
        assertTrue(answer(200, "{\"stat\":0}", false).startsWith("ok:"));
        assertTrue(answer(200, "{\"code\":\"200\"}", false).startsWith("ok:"));
    }

    @Test
    public void aFailureReportsMsgThenErrorMessageThenTheWholeReply() throws Exception {
        // msg is preferred over errorMessage.
        assertEquals("err:no", answer(200, "{\"status\":\"false\",\"msg\":\"no\",\"errorMessage\":\"e\"}", false));
        assertEquals("err:e", answer(200, "{\"resultCode\":\"500\",\"errorMessage\":\"e\"}", false));
        // With neither field present, the error text is the whole reply.
        assertEquals("err:{\"code\":\"401\"}", answer(200, "{\"code\":\"401\"}", false));
        String all = answer(200, "{\"status\":\"false\",\"msg\":\"no\"}", true);
        // substring(4) cuts the err: prefix, leaving the reply JSON.
        assertEquals("false", new JSONObject(all.substring(4)).getString("status"));
        // A body that is not JSON also fails.
        assertTrue(answer(200, "not json", false).startsWith("err:"));
    }

    @Test
    public void encodedDataIsDecodedIntoJson() throws Exception {
        // With isEncoded as the number 1, data is decrypted and parsed, here into an array;
        // substring(3) drops the ok: prefix.
        String array = answer(200, "{\"code\":\"200\",\"isEncoded\":1,\"data\":\"" + encode("[{\"id\":7}]") + "\"}", false);
        assertEquals(7, new JSONObject(array.substring(3)).getJSONArray("data").getJSONObject(0).getInt("id"));
        // The string "1" works as well, and an encoded object decodes as an object.
        String object = answer(200, "{\"code\":\"200\",\"isEncoded\":\"1\",\"data\":\"" + encode("{\"name\":\"a\"}") + "\"}", false);
        assertEquals("a", new JSONObject(object.substring(3)).getJSONObject("data").getString("name"));
        // With isEncoded "0", data stays a plain string.
        String plain = answer(200, "{\"code\":\"200\",\"isEncoded\":\"0\",\"data\":\"abc\"}", false);
        assertEquals("abc", new JSONObject(plain.substring(3)).getString("data"));
    }

    @Test
    public void aDownloadAnsweredWithAnErrorOrCutShortGivesNoFile() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        body = "not found";
        status = 404;
        // A download answered with 404 yields null.
        assertNull(OkHttpManager.getDownloadFile(url + "/a.txt"));
        server.createContext("/cut", exchange -> {
            // Announces 100 bytes but sends only 10 and closes, so the body ends short.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        assertNull(OkHttpManager.getDownloadFile(url + "/cut/b.txt"));
        // No partial file is left under the default download path.
        assertFalse(new File(FilePathUtils.getDefaultFilePath(), "b.txt").exists());
    }

    private static String encode(String json) throws Exception {
        // Encrypts with Base64Of3Des's algorithm and key, then encodes in Base64 without line
        // breaks so the result fits inside a JSON string.
        Cipher cipher = Cipher.getInstance(Base64Of3Des.ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(Base64Of3Des.KEY.getBytes(StandardCharsets.UTF_8))));
        return Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
