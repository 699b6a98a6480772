package com.obvanex.appcloud.util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import standin.StandInServer;

/** A stand-in content server of a test's own, on a free port: the app's config names it instead of the shared one. */
public final class SiteServer {

	private SiteServer() {
	}

	/** serves {@code site} and points the app's config (content, update, push, statistics) at it */
	public static HttpServer start(File site) throws IOException {
		// Port 0 takes a free port, so tests running side by side don't clash.
		HttpServer server = StandInServer.start(0, site);
		// The trailing slash matters: point appends "app/" and "stats/" straight on.
		point("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	/** stops it; the app talks to the shared stand-in again */
	public static void stop(HttpServer server) {
		// The config is pointed back before the server stops, so it never names a server that has
		// gone.
		point(Host.SERVER);
		server.stop(0);
	}

	private static void point(String server) {
		AssetConfig config = AssetConfig.getInstance(RuntimeEnvironment.getApplication());
		config.getConfig().put("root_path", server + "app/");
		config.getConfig().put("update_url", server + "app/app.apk");
		config.getConfig().put("notification_url", server + "app/push?");
		config.getConfig().put("statsPath", server + "stats/");
		ReflectionHelpers.setField(config, "encodedRoot", UrlUtils.extractDomain(server));
	}
}
