/*
 * Starts AppcloudActivity with both bound services returning real binders, then drives the current
 * PullToRefreshWebView with synthetic touch gestures. pull() returns the URL the web view loaded
 * because of a gesture, or null when nothing new loaded. Each case sets a pending URL and checks
 * whether a pull down loads it, or whether a pull up asks the page for more. A refresh stays in
 * progress until the page reports 100% progress, and completeLoad with setPullEnabled(false) stops
 * pulls altogether.
 */
package com.obvanex.appcloud.core.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.multimedia.VoiceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Pages opened by openPage (mode 3) refresh on a pull down and ask the page for more on a pull up; tab pages
 * (mode 1) only refresh, and a disabled or still refreshing page ignores pulls.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshWebViewTest {

    /**
     * The window's web container; its currentView is the page that pulls act on.
     */
    private WebContainerLayout browser;

    // the services the window binds hand back their binders, as on a device
    private static void bindable(Class<? extends Service> service) {
        // Registers this intent so bindService delivers the binder of a service Robolectric
        // actually set up.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.setupService(service).onBind(intent));
    }

    @Before
    public void setUp() {
        bindable(VoiceService.class);
        bindable(DownloadMgrService.class);
        // setup() runs create, start and resume, so the layout exists when browserView is read.
        AppcloudActivity activity = Robolectric.buildActivity(AppcloudActivity.class).setup().get();
        browser = activity.appLayout.browserView;
    }

    /**
     * fromY and toY are fractions of the view's height. On a view 800 pixels high, 0.1 and 0.9
     * become 80 and 720.
     */
    private String pull(float fromY, float toY) {
        // Idles the main looper before measuring, so work already posted has run.
        ShadowLooper.idleMainLooper();
        PullToRefreshWebView view = browser.currentView;
        WebView webView = view.getRefreshableView();
        fromY *= view.getHeight();
        toY *= view.getHeight();
        String before = shadowOf(webView).getLastLoadedUrl();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, fromY, 0));
        // Ten MOVE events spaced evenly, 10 ms apart, carry the finger to toY in steps rather than
        // in one jump.
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 240, toY, 0));

        // Lets the work posted by the release run before the last loaded URL is read.
        ShadowLooper.idleMainLooper();
        String after = shadowOf(webView).getLastLoadedUrl();
        // Null when no load happened or the same URL was loaded again.
        return after == null || after.equals(before) ? null : after;
    }

    @Test
    public void openedPageRefreshesOnPullDownAndLoadsMoreOnPullUp() {
        browser.openPage("http://127.0.0.1:18090/app/list.html");
        // The pending URL is what a pull down loads.
        browser.currentView.setPendingUrl("http://127.0.0.1:18090/app/list2.html");

        // A finger moving up from 0.9 to 0.1 asks the page for more through
        // javascript:viewmore('').
        assertEquals("javascript:viewmore('')", pull(0.9f, 0.1f));
        assertEquals("http://127.0.0.1:18090/app/list2.html", pull(0.1f, 0.9f));

        // still refreshing: pulls wait for the page to finish loading
        browser.currentView.setPendingUrl("http://127.0.0.1:18090/app/list3.html");
        assertNull(pull(0.1f, 0.9f));
        WebView page = browser.currentView.getRefreshableView();
        // Reporting 100% through the chrome client ends the refresh, so the next pull counts.
        page.getWebChromeClient().onProgressChanged(page, 100);
        assertEquals("http://127.0.0.1:18090/app/list3.html", pull(0.1f, 0.9f));

        // Once the load is complete and pulling is disabled, the pull down below loads nothing.
        browser.completeLoad();
        browser.setPullEnabled(false);
        browser.currentView.setPendingUrl("http://127.0.0.1:18090/app/list4.html");
        assertNull(pull(0.1f, 0.9f));
    }

    @Test
    public void pullDownOnlyModeIgnoresPullUp() {
        browser.openPage("http://127.0.0.1:18090/app/tab.html");
        // The mode is set after openPage, so it applies to the page already open.
        browser.setMode(1);
        browser.currentView.setPendingUrl("http://127.0.0.1:18090/app/tab2.html");

        // In mode 1 a pull up loads nothing.
        assertNull(pull(0.9f, 0.1f));
        assertEquals("http://127.0.0.1:18090/app/tab2.html", pull(0.1f, 0.9f));
    }
}
