/*
 * Exercises UserApi and SearchApi against a local server started before each test. The application
 * context is set before each call, and the session, account type, user and properties are cleared
 * afterwards so login state does not carry over between tests. The tests cover a signed device
 * login followed by favourite edits and searches, refusals for a wrong secret and for a call
 * without a session, a timeline share's result code, and an IOException passed up when the
 * properties server cannot be reached.
 */
package com.fenberen.imuapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.model.ShareObject;
import com.obvanex.appcloud.util.AssetConfig;

import host.Host;

import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's public calls against the stand-in server: what each returns for the caller's input, and its error answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkCallsTest {

	private static final String IMSI = "460030912345678";

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		MusicApplication.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		MusicApplication.setSessionId(null);
		MusicApplication.setAccountType(null);
		MusicApplication.setUser(null);
		MusicApplication.setProperties(null);
	}

	@Test
	public void deviceLoginThenFavouritesAndSearch() throws Exception {
		// Signing with MusicApplication.getSecret() is what the server accepts; the login stores
		// the returned user on MusicApplication, which the next assertion reads.
		UserApi.login(IMSI, "6091", "1", "1.0", MusicApplication.getSecret());
		assertEquals(1001, MusicApplication.getUser().getUserId());

		UserApi.addToFavorite(1001, 2);
		UserApi.addToFavorite(1001, 3);
		UserApi.removeFromFavorite(1001, 3);
		// ids wraps every value in commas, so contains(",2,") matches the id 2 exactly and not 12
		// or 23.
		String ids = ids(new JSONObject(UserApi.queryFavorite(1, 10, false)).getJSONArray("Tracks"), "TrackId");
		assertTrue(ids, ids.contains(",2,") && !ids.contains(",3,"));

		JSONObject found = new JSONObject(SearchApi.queryMusicWI("lan", 0, 1, 10, 0, "0", "token", null, false, "u", "s"));
		assertEquals(",Morning,Rain,", ids(found.getJSONArray("Tracks"), "Title"));
		// With the callback name cb given, the reply is expected to open with "cb(" once trimmed,
		// so only its first three characters are compared.
		assertEquals("cb(", SearchApi.queryMusicNlp("月光", 1, 10, 0, "token", "cb", true, "u", "s").trim().substring(0, 3));
	}

	@Test
	public void badSignatureAndNoSessionAreRefused() throws Exception {
		JSONObject refused = new JSONObject(UserApi.login(IMSI, "6091", "1", "1.0", "not-the-secret"));
		assertEquals("-1", refused.getString("exId"));
		assertNull(MusicApplication.getUser());
		// The refused login set no session, so the favourites query is answered with exId -33.
		assertEquals("-33", new JSONObject(UserApi.queryFavorite(1, 10, false)).getString("exId"));
	}

	@Test
	public void timelineShareTakesTheCallersAppId() {
		assertEquals(9, UserApi.WXShareToTimeLine(RuntimeEnvironment.getApplication(), new ShareObject(), "").getResultCode());
	}

	@Test
	public void unreachablePropertiesServerIsThrownToTheCaller() throws Exception {
		Hashtable<String, String> config = AssetConfig.getInstance(RuntimeEnvironment.getApplication()).getConfig();
		// Port 1 on the local host is expected to refuse the connection; put returns the previous
		// address so that finally can restore it.
		String server = config.put("music_server", "http://127.0.0.1:1/imusic/");
		try {
			UserApi.addShare(1001, "hello", 1, MusicApplication.getSecret());
			fail("no IOException");
		} catch (IOException e) {
			// the properties query's own failure, not a NullPointerException
		} finally {
			config.put("music_server", server);
		}
	}

	/**
	 * Joins each item's value for key into a list that starts and ends with a comma, such as
	 * ",Morning,Rain,"; an empty array gives ",".
	 */
	private static String ids(JSONArray items, String key) throws Exception {
		StringBuilder out = new StringBuilder(",");
		for (int i = 0; i < items.length(); i++) {
			out.append(items.getJSONObject(i).get(key)).append(',');
		}
		return out.toString();
	}
}
