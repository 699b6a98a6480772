package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads no pages. This one keeps what a page load does that the app sees: the page it shows,
 * the scripts sent to it ({@code javascript:} URLs), and the page-started and page-finished calls to its clients.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	private static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<WebView, String> PAGES = Collections.synchronizedMap(new WeakHashMap<WebView, String>());
	private static final Map<WebView, Long> ORDER = Collections.synchronizedMap(new WeakHashMap<WebView, Long>());
	private static long loads;

	@RealObject
	private WebView web;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		if (url.startsWith("javascript:")) {
			SCRIPTS.add(url);
			return;
		}
		PAGES.put(web, url);
		ORDER.put(web, ++loads);
		final String page = url;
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

	static List<String> scripts() {
		return SCRIPTS;
	}

	public static String pageOf(WebView w) {
		return PAGES.get(w);
	}

	static long loadOrder(WebView w) {
		Long n = ORDER.get(w);
		return n == null ? 0 : n;
	}
}
