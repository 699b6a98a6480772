package com.obvanex.appcloud.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;
import host.PageWebView;

/**
 * A search a page opens shows every tab's page for the keyword, skips a blank keyword and keeps the last four keywords
 * from one search window to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class SearchJobTest {

    /**
     * History has to outlive one search window, so the test leaves the first window and opens the
     * search again from the page.
     */
    @Test
    public void searchFromAPageShowsEachTabForTheKeywordAndKeepsTheLastFour() throws Exception {
        // A server already listening on the port (from an earlier test) is reused.
        Host.startServer();
        Host host = new Host((Application) RuntimeEnvironment.getApplication());
        host.open();
        // The first page's WebView can take a while to appear: up to 150 waits of 100 ms (15 s).
        for (int i = 0; i < 150 && host.webView() == null; i++) {
            host.waitMs(100);
        }
        String app = Host.SERVER + "app/", search = "internal:search_api.setAttribute({\"sum\":\"2\",\"style\":\"tabs\","
                + "\"searchData\":[{\"name\":\"Music\",\"url\":\"" + app + "music.html?from=search\"},{\"name\":\"More\",\"url\":\""
                + app + "more.html?from=search\"}],\"postUrl\":\"" + app + "search?tabs=music.html,more.html\"})";
        // The link goes through the page's WebViewClient as a tap would, and SearchActivity is on
        // top once it settles.
        host.link(search);
        SearchActivity activity = (SearchActivity) host.top();
        // A single space counts as blank: no results are shown and nothing is added to the
        // history.
        host.type("请输入关键字", " ");
        assertFalse(activity.resultLayout.isShown());
        for (String keyword : new String[] {"one", "two", "three", "four"}) {
            host.type("请输入关键字", keyword);
        }
        // The tabs come from the link's searchData, in the given order.
        assertEquals("Music", ((RadioButton) activity.tabGroup.getChildAt(0)).getText());
        for (int i = 0; i < 2; i++) {
            WebView tab = (WebView) ((ViewGroup) activity.pagerAdapter.getItem(i).getView()).getChildAt(0);
            assertEquals(app + (i == 0 ? "music" : "more") + ".html?from=search&keyword=four", shadowOf(tab).getLastLoadedUrl());
        }
        // Leaves the search window; the next link opens a new SearchActivity.
        host.back();
        host.back();

        host.link(search);
        activity = (SearchActivity) host.top();
        // The new window starts with the earlier keywords, oldest first.
        assertEquals(Arrays.asList("one", "two", "three", "four"), activity.history);
        host.type("请输入关键字", "five");
        // A fifth keyword drops the oldest, so the history never holds more than four.
        assertEquals(Arrays.asList("two", "three", "four", "five"), activity.history);

        // a keyword with a space reaches the server, which names the More tab; a tap on Music brings its page on the
        // screen, with two tabs as with more
        host.type("请输入关键字", "qq sign");
        // The server's reply arrives off the main thread, so time has to pass before the More tab
        // is checked.
        host.waitMs(500);
        assertTrue(((RadioButton) activity.tabGroup.getChildAt(1)).isChecked());
        host.tap("Music");
        host.waitMs(500);
        // waitMs steps the pager's scroll frame by frame, so 0 means it scrolled all the way back
        // to the first tab.
        assertEquals(0, activity.viewPager.getScrollX());

        // a keyword with an ampersand stays one value in each tab's address; keys other than back go on to the system
        host.type("请输入关键字", "rock & roll");
        WebView music = (WebView) ((ViewGroup) activity.pagerAdapter.getItem(0).getView()).getChildAt(0);
        // The keyword is form-encoded: a space becomes + and & becomes %26, so "roll" doesn't turn
        // into a parameter of its own.
        assertEquals(app + "music.html?from=search&keyword=rock+%26+roll", shadowOf(music).getLastLoadedUrl());
        // false means the activity leaves the key to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
