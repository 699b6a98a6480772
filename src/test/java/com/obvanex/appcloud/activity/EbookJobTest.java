/*
 * Drives the e-book reader through the test host: a link opens a book from the local server. The
 * test then checks the cached copy against the site file, the starting position and page
 * background, page turns by swipe, the end page's two buttons, and the position saved on leaving.
 * A second open, with no title and no link address, must reuse the cache untouched, reopen at the
 * saved page, show the default title and answer the link tap with a toast.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.EBookCache;
import com.obvanex.appcloud.util.AppConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.PageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // pages hold the lines a device's fonts give
public class EbookJobTest {
	/**
	 * The book address is also the cache key: its md5 names both the cached .txt file and the
	 * SharedPreferences file that holds the reading position.
	 */
	static final String BOOK = Host.SERVER + "app/media/book2.txt";

	/**
	 * Casts the host's top activity, so it only works while the reader is in front.
	 */
	static EbookReaderActivity reader(Host host) {
		return (EbookReaderActivity) host.top();
	}

	@Test
	public void readsABookPageByPageKeepsThePlaceAndEndsWithItsLinks() throws Exception {
		Host.startServer();
		Application app = (Application) RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.open();
		host.waitMs(500);
		host.link("internal:ebook.read({\"bookUrl\":\"" + BOOK + "\",\"bookTitle\":\"Lighthouse\",\"bookoptions\":{\"show_footer_page\":1,"
				+ "\"client_download_button\":{\"href\":\"" + Host.SERVER + "app/app.apk\",\"text\":\"Get the app\",\"show\":1},"
				+ "\"book_link_button\":{\"href\":\"" + Host.SERVER + "app/more.html\",\"text\":\"Next story\",\"show\":1}}})");
		host.waitMs(1500);
		// The cached copy lives in EBookCache's directory, named by the md5 of the book url plus
		// .txt.
		File cached = new File(EBookCache.getCacheDirPath(), AppConfig.md5Hex(BOOK) + ".txt");
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/site/app/media/book2.txt").toPath()), Files.readAllBytes(cached.toPath()));
		assertEquals(0, reader(host).pageReader.getBufBegin());
		int paper = BitmapFactory.decodeResource(app.getResources(), R.drawable.bg).getPixel(0, 0);
		assertEquals(Integer.toHexString(paper), Integer.toHexString(reader(host).frontBitmap.getPixel(0, 0)));   // the page is drawn on the book's paper

		// swipes turn the pages forward and back; one past the last page is the end page
		host.swipe("read_view", true);
		int page2 = reader(host).pageReader.getBufBegin();
		host.swipe("read_view", true);
		int page3 = reader(host).pageReader.getBufBegin();
		// Forward swipes must advance the position strictly, which shows that each page shows some
		// text.
		assertTrue(0 < page2 && page2 < page3);
		host.swipe("read_view", false);
		assertEquals(page2, reader(host).pageReader.getBufBegin());
		host.swipe("read_view", true);
		host.swipe("read_view", true);
		// After stepping back to page 2, one swipe returns to page 3 and the next goes past it,
		// where read_next becomes visible.
		assertEquals(View.VISIBLE, reader(host).findViewById(R.id.read_next).getVisibility());
		assertTrue(host.report().contains("| Lighthouse | "));
		host.tap("Next story");
		host.waitMs(1000);
		assertTrue(host.report().contains("page: " + Host.SERVER + "app/more.html"));
		host.back();
		host.tap("Get the app");
		assertTrue(host.report().contains("to another app: android.intent.action.VIEW " + Host.SERVER + "app/app.apk"));
		host.back();
		// Leaving the reader saved page3, not the end page, under bufBegin in preferences named
		// after the cached file; -1 would mean nothing was saved.
		assertEquals(page3, app.getSharedPreferences(AppConfig.md5Hex(BOOK) + ".txt", 0).getInt("bufBegin", -1));

		// again, without a title and with no address for the end page's link: the book is not fetched again, it
		// opens at the page left, and the link says it has no address
		cached.setLastModified(1000000000L);
		host.link("internal:ebook.read({\"bookUrl\":\"" + BOOK + "\",\"bookoptions\":{\"show_footer_page\":1,\"book_link_button\":{\"text\":\"Next story\",\"show\":1}}})");
		host.waitMs(1500);
		assertEquals(1000000000L, cached.lastModified());
		assertEquals(page3, reader(host).pageReader.getBufBegin());
		host.swipe("read_view", true);
		// With no bookTitle given, the page footer shows the reader's default title.
		assertTrue(host.report().contains("| 随意阅读 | "));
		host.tap("Next story");
		host.waitMs(300);
		assertTrue(host.report().contains("toast: 地址为空"));
	}
}
