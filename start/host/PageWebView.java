package host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Robolectric's WebView loads no pages. This one keeps what a page load does that the app sees: the page it shows,
 * the scripts sent to it ({@code javascript:} URLs), and the page-started and page-finished calls to its clients.
 * It also keeps the frame its layout gives it, and draws the page shown as its address and the texts of its links.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/**
	 * These are static, so they are shared by every WebView and kept for the whole run. SCRIPTS
	 * holds scripts in the order they were sent.
	 */
	private static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Weak keys let a WebView that is no longer used be dropped from these maps.
	 */
	private static final Map<WebView, String> PAGES = Collections.synchronizedMap(new WeakHashMap<WebView, String>());
	private static final Map<WebView, Long> ORDER = Collections.synchronizedMap(new WeakHashMap<WebView, Long>());
	private static final Map<String, List<String>> LINKS = Collections.synchronizedMap(new HashMap<String, List<String>>());
	/**
	 * ORDER gives each load a rising number, so comparing two WebViews tells which loaded last.
	 * The first load gets 1.
	 */
	private static long loads;

	@RealObject
	private WebView web;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		// Super still keeps Robolectric's own record of the URL, scripts included.
		super.loadUrl(url, headers);
		// A script leaves the page shown, the history and the clients untouched.
		if (url.startsWith("javascript:")) {
			SCRIPTS.add(url);
			return;
		}
		// Loading the page already shown adds no second history entry, so going back leaves it.
		if (!url.equals(PAGES.get(web))) {
			pushEntryToHistory(url); // a page loaded is an entry of the WebView's history
		}
		loaded(url);
	}

	/** the page shown now, and the calls a page load makes to the WebView's clients */
	private void loaded(final String page) {
		PAGES.put(web, page);
		ORDER.put(web, ++loads);
		// Posted to the main looper, the client calls run after loadUrl returns. They run in the
		// order started, progress 100, finished.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				WebViewClient client = getWebViewClient();
				if (client != null) {
					client.onPageStarted(web, page, null);
				}
				WebChromeClient chrome = getWebChromeClient();
				if (chrome != null) {
					chrome.onProgressChanged(web, 100);
				}
				if (client != null) {
					client.onPageFinished(web, page);
				}
			}
		});
	}

	/** the page shown, as a real WebView tells it: a script sent to the page is no page */
	@Implementation
	@Override
	protected String getUrl() {
		return PAGES.get(web);
	}

	/** going back shows the page before in the WebView's history, as a real WebView does */
	@Implementation
	@Override
	protected void goBack() {
		// This is read before super.goBack moves through the history. With nothing to go back to,
		// no load is reported.
		boolean could = canGoBack();
		super.goBack();
		if (could) {
			loaded(getOriginalUrl());
		}
	}

	/** reloading loads the page shown again */
	@Implementation
	@Override
	protected void reload() {
		super.reload();
		// With no page shown, a reload calls no client.
		if (PAGES.get(web) != null) {
			loaded(PAGES.get(web));
		}
	}

	/** Robolectric's WebView hands its frame to a provider that keeps none: it is kept as a View keeps it */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// Without this, onDraw would never run for this view.
		web.setWillNotDraw(false); // and it draws, as the real one draws its page
		// @Direct runs View's own setFrame rather than the shadowed one, so the bounds are kept.
		return Reflector.reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/** for a screenshot: the page's background (white unless the app set one), its address and its links' texts */
	@Implementation
	protected void onDraw(Canvas canvas) {
		// A background color of 0 means none was set, so white is drawn.
		canvas.drawColor(getBackgroundColor() != 0 ? getBackgroundColor() : Color.WHITE);
		String page = PAGES.get(web);
		if (page == null) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// One line is 14dp. At density 2 that is 28px: text is 22.4px, the address baseline sits
		// at 28, and links start at 61.6, 33.6 apart.
		float line = 14 * web.getResources().getDisplayMetrics().density;
		paint.setTextSize(line * 0.8f);
		paint.setColor(Color.GRAY);
		canvas.drawText(page, line / 2, line, paint);
		paint.setColor(Color.BLUE);
		float y = line * 2.2f;
		// Links are worked out once per page and cached for the run. Each is drawn as its text
		// before the last " -> ".
		for (String link : LINKS.computeIfAbsent(page, Host::linksOf)) {
			canvas.drawText(link.substring(0, link.lastIndexOf(" -> ")), line / 2, y, paint);
			y += line * 1.2f;
		}
	}

	static List<String> scripts() {
		return SCRIPTS;
	}

	public static String pageOf(WebView w) {
		return PAGES.get(w);
	}

	static long loadOrder(WebView w) {
		Long n = ORDER.get(w);
		// A WebView that never loaded anything gets 0, earlier than any load.
		return n == null ? 0 : n;
	}
}
