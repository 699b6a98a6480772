/*
 * Runs HttpRequest.HttpRequest4JsonObj against an in-process HttpServer on a free local port.
 * Before each test it points the shared AssetConfig at that server and sets the SDK identity
 * fields; afterwards it restores the config and clears the SDK state. The login route checks an
 * HMAC-SHA1 signature and sets the s1 session cookie. The auth.do route refuses adding favourites
 * with -5, answers -33 without that cookie, and otherwise returns one track. Two counters record
 * logins and successful favourite queries, which the tests use to prove there was exactly one
 * re-login and retry.
 */
package com.fenberen.imuapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.obvanex.appcloud.util.AssetConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * HttpRequest4JsonObj against a small SDK server on 127.0.0.1: an expired session (-33) makes the SDK log in again
 * with the configured secret and retry; other errors reach the caller as MusicException.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRequestTest {

    /**
     * The server's signature check and the config's music_secret both use this value, so a login
     * passes only if the SDK signs with the configured secret.
     */
    private static final String SECRET = "test-secret";

    private HttpServer server;
    /**
     * These counters are atomic because the handlers run on the server's thread while the test
     * thread reads them.
     */
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger favourites = new AtomicInteger();
    private Hashtable<String, String> config;
    private String oldServer, oldSecret;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress() reads back when building
        // music_server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/imusic/PropertiesQuery", ex -> reply(ex, null,
                "{\"Url\":\"http://127.0.0.1/imusic/\",\"upFileUrl\":\"http://127.0.0.1/imusic/upload\"}"));
        server.createContext("/imusic/Login", ex -> {
            logins.incrementAndGet();
            Map<String, String> q = query(ex);
            // Rebuilds the string the client must have signed: IMSI, Timestamp, a fixed 1 and
            // ProductType, joined by double underscores.
            String data = q.get("IMSI") + "__" + q.get("Timestamp") + "__1__" + q.get("ProductType");
            // Sig is trimmed because the client's Base64 may end in a newline, while hmac here
            // encodes with NO_WRAP.
            if (hmac(data).equals(q.get("Sig").trim())) {
                reply(ex, "JSESSIONID=s1; Path=/", "{\"UserId\":7,\"SessionId\":\"s1\"}");
            } else {
                reply(ex, null, "{\"exId\":\"-2\",\"exDesc\":\"bad signature\"}");
            }
        });
        server.createContext("/imusic/auth.do", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // The command is checked before the cookie, so addMusicToFavorities gets -5 even with
            // a valid session, giving the tests a non-session error.
            if (query(ex).get("cmd").equals("addMusicToFavorities")) {
                reply(ex, null, "{\"exId\":\"-5\",\"exDesc\":\"no such track\"}");
            } else if (cookie == null || !cookie.contains("JSESSIONID=s1")) {
                reply(ex, null, "{\"exId\":\"-33\",\"exDesc\":\"session invalid\"}");
            } else {
                favourites.incrementAndGet();
                reply(ex, null, "{\"Total\":1,\"Tracks\":[{\"TrackId\":3}]}");
            }
        });
        server.start();

        Context ctx = RuntimeEnvironment.getApplication();
        MusicApplication.setContext(ctx);
        config = AssetConfig.getInstance(ctx).getConfig();
        // Saves the previous values because AssetConfig's table is shared; stopServer puts them
        // back, or removes keys that were absent before.
        oldServer = config.get("music_server");
        oldSecret = config.get("music_secret");
        config.put("music_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/imusic/");
        config.put("music_secret", SECRET);
        // These identity fields supply the IMSI, product type and other values for the automatic
        // login's query and signature.
        MusicApplication.setImsi("460030912345678");
        MusicApplication.setProductType("6091");
        MusicApplication.setSource("1");
        MusicApplication.setVersion("1.0");
    }

    @After
    public void stopServer() {
        server.stop(0);
        restore("music_server", oldServer);
        restore("music_secret", oldSecret);
        MusicApplication.setAccountType(null);
        MusicApplication.setSessionId(null);
        MusicApplication.setProperties(null);
        MusicApplication.setUser(null);
    }

    @Test
    public void expiredSessionLogsInWithConfiguredSecretAndRetries() throws Exception {
        // An account type must be set for a -33 reply to start a re-login; the second test shows
        // that with none set, the error is thrown instead.
        MusicApplication.setAccountType("0");
        // The first request carries no cookie and gets -33; the SDK then logs in, receives cookie
        // s1 and retries, and that retry returns Total 1.
        JSONObject json = HttpRequest.HttpRequest4JsonObj("auth.do?cmd=queryRadioFavorities&",
                "Page=1&Pagesize=10&ClientType=1&ProductType=6091", false);
        assertNotNull(json);
        assertEquals(1, json.getInt("Total"));
        // Exactly one login and one successful query show that the retry happened once and did not
        // loop.
        assertEquals(1, logins.get());
        assertEquals(1, favourites.get());
        assertEquals(7, MusicApplication.getUser().getUserId());
    }

    @Test
    public void otherErrorsAndExpiryWithoutAccountAreThrown() throws Exception {
        MusicApplication.setAccountType("0");
        assertThrowsCode(-5, "auth.do?cmd=addMusicToFavorities&", "TrackId=3&UserId=7");
        // With the account type cleared, -33 reaches the caller instead of starting a login, which
        // the login count staying at 0 confirms.
        MusicApplication.setAccountType(null);
        assertThrowsCode(-33, "auth.do?cmd=queryRadioFavorities&", "Page=1&Pagesize=10");
        assertEquals(0, logins.get());
    }

    private void assertThrowsCode(int code, String urlInterface, String params) throws Exception {
        try {
            HttpRequest.HttpRequest4JsonObj(urlInterface, params, false);
            fail("no MusicException for " + urlInterface);
        } catch (MusicException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    private void restore(String key, String value) {
        // A key that was absent before the test is removed rather than set to null, because
        // Hashtable rejects null values.
        if (value == null) {
            config.remove(key);
        } else {
            config.put(key, value);
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        // Splits on & and then on the first =, URL-decoding each value; a key with no = maps to an
        // empty string.
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, String cookie, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        // Passes the byte length rather than the character count, so bodies holding multi-byte
        // UTF-8 are framed correctly.
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
