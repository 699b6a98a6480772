package com.obvanex.appcloud.app_imusicapp6091;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;

import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.util.SystemInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import host.Host;
import host.PageWebView;

/**
 * The start: AppMain, opened against the stand-in server, builds its shell from the global layout and shows the
 * home page in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class AppMainStartTest {

	@Test
	public void opensTheHomePageInTheShellWithItsTabs() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		AppMain main = (AppMain) host.open();
		List<TabButton> header = new ArrayList<TabButton>(), footer = new ArrayList<TabButton>();
		// This polls up to 50 × 200 ms, that is 10 s, until the fourth footer tab has its top
		// icon, since icons load after the labels.
		for (int i = 0; i < 50 && (footer.size() < 4 || footer.get(3).label.getCompoundDrawables()[1] == null); i++) {
			host.waitMs(200);
			// Both lists are refilled on each pass, so repeated collecting never doubles them.
			header.clear();
			footer.clear();
			Host.collect(main.appLayout.topLayout, TabButton.class, header);
			Host.collect(main.appLayout.bottomLayout, TabButton.class, footer);
		}

		// the home page fills the web area, and once it finished the boot loading circle is gone
		WebView page = host.webView();
		assertEquals(Host.SERVER + "app/index.html?appid=6091", PageWebView.pageOf(page));
		assertTrue(page.isShown() && page.getWidth() > 0 && page.getHeight() > 0);
		assertEquals(View.GONE, main.appLayout.loadingBar.getVisibility());

		// the header: back at the left, the title in the middle, the menu at the right
		int width = main.appLayout.topLayout.getWidth();
		assertEquals(3, header.size());
		assertEquals(0, header.get(0).getLeft());
		// Index 1 is the menu at the right edge, not the middle title.
		assertEquals(width, header.get(1).getRight());
		assertEquals("iMusic", header.get(2).label.getText().toString());
		// The title is centred when left + right equals width; one pixel of slack covers odd
		// widths.
		assertTrue(header.get(2).isShown() && Math.abs(header.get(2).getLeft() + header.get(2).getRight() - width) <= 1);

		// the footer's tabs, each shown with its icon above its text
		String[] tabs = { "Home", "Music", "Video", "More" };
		assertEquals(tabs.length, footer.size());
		for (int i = 0; i < tabs.length; i++) {
			TabButton tab = footer.get(i);
			assertEquals(tabs[i], tab.label.getText().toString());
			// Index 1 of getCompoundDrawables() is the drawable above the text.
			assertNotNull(tabs[i], tab.label.getCompoundDrawables()[1]);
			assertTrue(tabs[i], tab.isShown() && tab.getWidth() >= tab.label.getCompoundDrawables()[1].getBounds().width());
		}

		// the user agent carries the phone's identities to the server, and stays out of the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// No log message may contain the user agent.
			assertFalse(item.msg, item.msg.contains(SystemInfo.userAgent));
		}
	}
}
