/*
 * Starts a JDK HttpServer on a free loopback port before each test, runs the app's async tasks
 * against it, and stores each callback's result and request key in results. Server handlers run on
 * server threads and record what they received in volatile fields. Callbacks arrive through the
 * main looper, whose messages run here only when the test idles it, so waitForResults alternates
 * sleeping and idling until enough callbacks have arrived.
 */
package com.obvanex.appcloud.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The base GET task and the SMS form POST against a local server: results and request keys reach the callback on
 * the main thread, a failed request gives null, a cancelled task calls nothing back; an image loader given a
 * handler tells it its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncCallbacksTest {

    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read on the test thread, so these fields are volatile.
     */
    private volatile String lastHeader;
    private volatile String lastForm;
    /**
     * Filled only by callbacks that run while the test idles the main looper, which means on the
     * test's own thread.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();
    private final AsyncCallbacks.ResultCallback callback = new AsyncCallbacks.ResultCallback() {
        @Override
        public void onResult(Object result, Object requestKey) {
            results.add(new Object[] { result, requestKey });
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/datalist", ex -> {
            // Holds null if the header was absent, so an empty value can be told apart from a
            // missing one.
            lastHeader = ex.getRequestHeaders().getFirst("If-Modified-Since");
            reply(ex, 200, "{\"home\":\"1\"}");
        });
        server.createContext("/missing", ex -> reply(ex, 404, "no"));
        server.createContext("/pic.png", ex -> {
            // The path is relative to the working directory, so the test must run from the project
            // root.
            byte[] png = Files.readAllBytes(Paths.get("stubs/server/site/app/img/music.png"));
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.createContext("/sms", ex -> {
            // The raw form body is kept so the test can check the field order and encoding.
            lastForm = new String(readAll(ex.getRequestBody()), "utf-8");
            reply(ex, 200, "sent");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getDecodesTheBodyOrGivesNullOnFailure() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StreamToStringTask ok = new StreamToStringTask(ctx, callback);
        ok.addHeader("If-Modified-Since", "");
        ok.execute(base + "/datalist");
        new StreamToStringTask(ctx, callback).execute(base + "/missing");
        // The two tasks run at the same time and can call back in either order, so the bodies are
        // checked with contains rather than by position.
        waitForResults(2);

        assertEquals("", lastHeader);
        List<Object> bodies = new ArrayList<Object>();
        for (Object[] r : results) {
            bodies.add(r[0]);
        }
        assertTrue(bodies.contains("{\"home\":\"1\"}"));
        assertTrue(bodies.contains(null));
        assertTrue(ok.isFinished());
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        StreamToStringTask task = new StreamToStringTask(RuntimeEnvironment.getApplication(), callback);
        task.execute(base + "/datalist");
        // Cancels right after execute. The loop waits for isFinished rather than for a result,
        // because none should come.
        task.setCancelled(true);
        for (int i = 0; i < 100 && !task.isFinished(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.isFinished());
        assertTrue(results.isEmpty());
    }

    @Test
    public void smsRequestPostsTheFormAndHandsTheCodeBack() throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("mobile", "13800000000"));
        form.add(new BasicNameValuePair("templateParam", "{\"randcode\":\"123456\"}"));
        new SmsRequestTask(RuntimeEnvironment.getApplication(), "123456", form, callback).execute(base + "/sms");
        waitForResults(1);

        // Only the prefix is checked, since the templateParam value is URL-encoded. Fields must
        // keep the order in which they were added.
        assertTrue(lastForm, lastForm.startsWith("mobile=13800000000&templateParam="));
        assertEquals("sent", results.get(0)[0]);
        // The code given to the constructor comes back as the request key, the second callback
        // argument.
        assertEquals("123456", results.get(0)[1]);
    }

    @Test
    public void anImageLoaderGivenAHandlerReportsItsProgress() throws Exception {
        final List<Integer> progress = new ArrayList<Integer>();
        // The handler runs on the main looper and collects arg1 from each message. The last value
        // must be 100.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.arg1);
            }
        };
        new AsyncImageLoader(RuntimeEnvironment.getApplication(), handler, false, 40, 30, false, callback).execute(base + "/pic.png");
        waitForResults(1);
        assertTrue(results.get(0)[0] instanceof Bitmap);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    private void waitForResults(int n) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, before the assert reports no callback.
        for (int i = 0; i < 250 && results.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no callback", results.size() < n);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /**
     * sendResponseHeaders needs the body's length in bytes, not characters, and closing the stream
     * ends the exchange.
     */
    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes("utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }
}
