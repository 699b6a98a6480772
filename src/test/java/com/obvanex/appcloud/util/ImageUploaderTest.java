package com.obvanex.appcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The avatar upload: a multipart POST whose reply body is handed back; any failure gives "" (never null).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private volatile String received;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/head//upload_file", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) != -1) {
                body.write(buf, 0, r);
            }
            received = type + "\n" + body.toString("ISO-8859-1");
            byte[] reply = "{\"path\":\"http://127.0.0.1/head/7.jpg\"}".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply);
            os.close();
        });
        server.createContext("/broken", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsTheFileAsMultipartAndReturnsTheReply() throws Exception {
        File jpeg = tmp.newFile("temp.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 'J', 'P', 'G' });
        out.close();

        String reply = ImageUploader.uploadFile(jpeg, base + "/head//upload_file");

        assertEquals("{\"path\":\"http://127.0.0.1/head/7.jpg\"}", reply);
        // 9 is the length of "boundary=", and the boundary runs from there to the first newline.
        String boundary = received.substring(received.indexOf("boundary=") + 9, received.indexOf('\n'));
        assertTrue(received, received.contains("--" + boundary + "\r\n"));
        assertTrue(received.contains("filename=\"temp.jpg\""));
        // The blank line ends the part headers, the five raw bytes follow, then CRLF and the
        // closing boundary with its trailing --.
        assertTrue(received.contains("\r\n\r\n\u00ff\u00d8JPG\r\n--" + boundary + "--"));
    }

    @Test
    public void failureGivesEmptyString() throws Exception {
        File jpeg = tmp.newFile("temp.jpg");
        assertEquals("", ImageUploader.uploadFile(jpeg, base + "/broken"));
        // With the server stopped, the connection itself fails, and the result must still be "".
        server.stop(0);
        assertEquals("", ImageUploader.uploadFile(jpeg, base + "/head//upload_file"));
    }
}
