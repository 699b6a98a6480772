/*
 * Gives the window's two services real binders, serves a /search endpoint that always answers
 * {"status":2}, and launches SearchActivity with a JSON extra listing three tabs and the post URL.
 * The test types a keyword, fires the keyboard's search action, and idles the main looper until
 * the pager reaches index 2. Status 2 selects the third searchData entry, album?t=3, so its radio
 * button must be checked and its WebView must have loaded that URL with the keyword appended.
 */
package com.obvanex.appcloud.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.multimedia.VoiceService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A search opens the result tab the server names, and that tab shows the tab's page for the keyword.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private HttpServer server;

    // the services the window binds hand back their binders, as on a device
    private static void bindable(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        // Tells the shadow application which component and binder to return when this intent is
        // bound. setupService creates the service and calls its onCreate first.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.setupService(service).onBind(intent));
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the activity is built, so any binding made during setup gets these
        // binders.
        bindable(VoiceService.class);
        bindable(DownloadMgrService.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "{\"status\":2}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void searchOpensTheTabTheServerNames() throws Exception {
        // Port 18090 is used only to form tab URLs. The WebView shadow records which URL was
        // loaded without fetching it.
        String base = "http://127.0.0.1:18090/app/";
        // The order of searchData sets the tab indices 0 to 2, and sum gives the count. postUrl
        // points at the local server.
        String data = "{\"sum\":\"3\",\"style\":\"1\",\"postUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/search?appid=6091\",\"searchData\":[{\"name\":\"歌曲\",\"url\":\"" + base + "song?t=1\"},"
                + "{\"name\":\"歌手\",\"url\":\"" + base + "singer?t=2\"},{\"name\":\"专辑\",\"url\":\"" + base
                + "album?t=3\"}]}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchDate", data);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Runs the posts queued during setup before the test types.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        activity.searchInput.setText("lemon");
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The request goes over a real socket, so the test sleeps and idles in turns, up to 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && activity.viewPager.getCurrentItem() != 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }

        assertEquals(2, activity.viewPager.getCurrentItem());
        assertTrue(((RadioButton) activity.tabGroup.getChildAt(2)).isChecked());
        WebView tab = (WebView) ((ViewGroup) activity.pagerAdapter.getItem(2).getView()).getChildAt(0);
        // The tab URL already has a query, so the keyword is appended as &keyword=lemon.
        assertEquals(base + "album?t=3&keyword=lemon", shadowOf(tab).getLastLoadedUrl());
    }
}
