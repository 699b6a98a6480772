/*
 * Tests the user jobs reached from the jobs page: QQ and Sina sign-in, and the SMS code request.
 * openMore is also used by other tests. It starts the page server and the host, waits for a web
 * view, loads the jobs page and drains the report. The SMS test runs its own HttpServer, captures
 * the posted form, and compares the code in the form with the code the page received.
 */
package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
 * Sign-in with QQ or Sina never hands the page a made-up user; an SMS code goes to the server and to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class User_APITest {

	/** the app opened at the page that offers these jobs */
	static Host openMore() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		// Polls up to 150 times at 100 ms, about 15 seconds, and stops as soon as a web view
		// exists. If none appears, it carries on without failing here.
		for (int i = 0; i < 150 && host.webView() == null; i++) {
			host.waitMs(100);
		}
		host.link("self:" + Host.SERVER + "app/more.html");
		host.waitMs(800);
		// Drains what the start produced so callers' reports begin empty.
		host.report();
		return host;
	}

	@Test
	public void signInWithQQOrSinaNeverSignsIn() throws Exception {
		Host host = openMore();
		host.link("internal:userapi.showQQAuth()");
		String seen = host.report();
		assertTrue(seen, seen.contains("toast: 未安装QQ客户端"));

		// A package with this name in the shadow package manager counts as the installed QQ
		// client, so the not-installed toast no longer appears.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(host.app.getPackageManager()).installPackage(qq);
		host.link("internal:userapi.showQQAuth()");
		host.link("internal:userapi.showSinaAuth()");
		host.waitMs(300);
		seen = host.report();
		assertFalse(seen, seen.contains("toast: 未安装QQ客户端") || seen.contains("login("));
	}

	@Test
	public void smsCodeGoesToTheServerAndThePage() throws Exception {
		// A one-element array lets the handler lambda, which runs on the server's thread, hand the
		// decoded body back to the test.
		final String[] form = new String[1];
		// Port 0 picks a free port, which is read back below with getAddress().getPort().
		HttpServer sms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sms.createContext("/sms", ex -> {
			form[0] = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			// The length 2 matches the two bytes of the {} body written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		sms.start();
		Host host = openMore();
		host.js("userapi", "getSMSDate", "6091", "13800000001", "http://127.0.0.1:" + sms.getAddress().getPort() + "/sms", "tpl-1", "smscode");
		host.waitMs(800);
		sms.stop(0);
		// The page receives the app id, the number, a six-digit code, a number and the callback
		// argument's name. The six digits are captured for comparison with the form.
		Matcher sent = Pattern.compile("saveradomcookies\\('6091','13800000001','(\\d{6})','\\d+','smscode'\\)").matcher(host.report());
		assertTrue(sent.find());
		// The form must carry the same code the page received, inside templateParam.
		assertEquals("mobile=13800000001&templateId=tpl-1&templateParam={\"randcode\":\"" + sent.group(1) + "\"}", form[0]);
	}
}
