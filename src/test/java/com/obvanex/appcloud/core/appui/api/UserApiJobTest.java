package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenberen.imuapp.activity.WebViewActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;
import host.PageWebView;

/**
 * userapi.login and userapi.pay from a page: the operator's sign-in page hands its ticket back to the page, a wrong
 * password signs nobody in, and the pay page that answers unpaid (or is left) never reports paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class UserApiJobTest {

	@Test
	public void signsInThroughTheOperatorPageAndPaymentStaysUnpaid() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		host.waitFor("page: ", 10000);
		host.link(Host.SERVER + "app/more.html");

		host.js("userapi", "login", "13800000001", "wrong", null, "onLogin");   // without its signature the SDK opens no page
		host.waitMs(1000);
		host.js("userapi", "login", "13800000001", "wrong", "standin", "onLogin");   // the SDK opens the page from its own thread
		host.waitFor("activity: WebViewActivity", 5000);
		assertTrue(host.top() instanceof WebViewActivity);
		// The page for a wrong password carries no processLogin call, so nobody can be signed in
		// from it.
		assertFalse(html(host).contains("processLogin"));
		host.back();
		// Leaving the page reports an empty ticket and state 0.
		assertTrue(host.report().contains("onLogin({\"ticket\":\"\",\"state\":0,\"appid\":\"6091\"})"));

		host.js("userapi", "login", "13800000001", "lan-1001", "standin", "onLogin");
		host.waitFor("activity: WebViewActivity", 5000);
		// The page's own cookie and ticket are fed back through partner4java, as the page's script
		// would feed them.
		Matcher m = Pattern.compile("processLogin\\(JSON.stringify\\(\\{Cookie:\"([^\"]+)\",Ticket:\"([^\"]+)\"").matcher(html(host));
		assertTrue(m.find());
		host.js("partner4java", "processLogin", "{\"Cookie\":\"" + m.group(1) + "\",\"Ticket\":\"" + m.group(2) + "\"}");
		// Only a ticket taken from the page reaches the callback with state 1.
		assertTrue(host.report().contains("onLogin({\"ticket\":\"" + m.group(2) + "\",\"state\":1,\"appid\":\"6091\"})"));

		pay(host);
		Matcher close = Pattern.compile("closeSuccess\\((\\d+)\\)").matcher(html(host));
		assertTrue(close.find());
		// Even the page's closeSuccess with its own number reports state 3, not paid.
		host.js("partner4java", "closeSuccess", close.group(1));
		String seen = host.report();
		assertTrue(seen, seen.contains("onPay({\"type\":1,\"state\":3})") && seen.contains("toast: 未完成支付，订购已取消"));

		pay(host);   // the back key asks first; giving up reports not completed, never paid
		host.back();
		// This confirms the question the back key asked.
		host.tap("确定");
		seen = host.report();
		assertTrue(seen, seen.contains("onPay({\"type\":1,\"state\":3})") && !seen.contains("支付成功"));
	}

	private static void pay(Host host) throws Exception {
		// The arguments are positional, 16 in all, ending with the callback name.
		host.js("userapi", "pay", "6091", "1", "Morning", "200", "order-1", "Song Morning", "req-1", "memo", "term-1", "order-1",
				"token", "sig", false, "onPay");
		assertTrue(host.top() instanceof WebViewActivity);
	}

	/** the page shown, as the stand-in serves it */
	private static String html(Host host) throws Exception {
		// The page is fetched again from its URL rather than read from the view. The stream is
		// closed in finally even if reading fails.
		InputStream in = new URL(PageWebView.pageOf(host.webView())).openStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
