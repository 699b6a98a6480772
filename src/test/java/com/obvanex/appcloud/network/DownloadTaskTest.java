/*
 * Serves a ten-byte song through a Range-aware handler, plus a path that answers 404, and runs a
 * DownloadTask for a PlayListItem until its single completion callback. Messages the task sends to
 * the handler are copied, so the test can read them after the looper recycles the originals. The
 * resume test writes the first four bytes of the song to the item's file and sets its sizes, so
 * the task has only the rest left to fetch.
 */
package com.obvanex.appcloud.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A download-manager task resumes a partial file with a Range request, reports progress with its type, and ends
 * in state 0 (done) or 3 (failed), calling its completion callback either way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadTaskTest {

    private static final byte[] SONG = "0123456789".getBytes();
    private HttpServer server;
    private String base;
    private volatile String range;
    private final List<Message> messages = new ArrayList<Message>();
    private final List<DownloadTask> completed = new ArrayList<DownloadTask>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles msg after handleMessage returns, so a copy keeps arg1 and obj
            // readable.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            range = ex.getRequestHeaders().getFirst("Range");
            // substring(6) skips "bytes=". For "bytes=4-9", from is 4.
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-9/10");
            // Answers 206 with 10 - 4 = 6 bytes, offsets 4 through 9, and a matching
            // Content-Range.
            ex.sendResponseHeaders(206, SONG.length - from);
            OutputStream os = ex.getResponseBody();
            os.write(SONG, from, SONG.length - from);
            os.close();
        });
        server.createContext("/gone.mp3", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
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
    public void resumesThePartialFileWithRange() throws Exception {
        PlayListItem item = item(base + "/song.mp3");
        item.setLocalPath(".mp3");
        // The item works out its own file path from the context, and the test writes the partial
        // file at that path.
        File file = new File(item.getFilePath(RuntimeEnvironment.getApplication()));
        FileOutputStream out = new FileOutputStream(file);
        out.write(SONG, 0, 4);
        out.close();
        // With 4 bytes on disk and 10 expected, the task should ask for bytes=4-9.
        item.setFileSize(4);
        item.setExpectedSize(10);

        run(item);

        assertEquals("bytes=4-9", range);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(0, item.getState());
        Message last = messages.get(messages.size() - 1);
        // arg1 equals 2, the type passed to the DownloadTask constructor in run, and obj is the
        // item itself.
        assertEquals(2, last.arg1);
        assertSame(item, last.obj);
    }

    @Test
    public void failedRequestEndsInStateThree() throws Exception {
        PlayListItem item = item(base + "/gone.mp3");
        run(item);
        assertEquals(3, item.getState());
    }

    /**
     * The track title is the last segment of the URL, and the file name is the full URL.
     */
    private PlayListItem item(String url) {
        PlayListItem item = new PlayListItem();
        item.setArtist("artist");
        item.setTrackTitle(url.substring(url.lastIndexOf('/') + 1));
        item.setFileName(url);
        return item;
    }

    private void run(PlayListItem item) throws InterruptedException {
        new DownloadTask(item, RuntimeEnvironment.getApplication(), handler, 2, new DownloadTask.OnCompleteCallback() {
            @Override
            public void onComplete(DownloadTask task) {
                completed.add(task);
            }
        }).execute();
        for (int i = 0; i < 250 && completed.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one completion is required, whether the download succeeded or failed.
        assertTrue("not completed", completed.size() == 1);
        assertSame(item, completed.get(0).getItem());
    }
}
