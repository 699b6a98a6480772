/*
 * Checks JsonPaser against server-style replies. parseUser gives the user id from a login reply
 * and id 0 from an error reply. parseSystemProperties reads the service addresses, but returns
 * null once either Url or upFileUrl is missing.
 */
package com.fenberen.imuapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenberen.imuapp.model.SystemProperties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Replies in the SDK server's format (bodies start with the newline HttpRequest puts before each line). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonPaserTest {

    @Test
    public void loginReplyGivesUserAndErrorReplyAnEmptyOne() throws Exception {
        assertEquals(1024, JsonPaser.parseUser(new JSONObject("\n{\"UserId\":1024,\"NickName\":\"\u7528\u62371024\","
                + "\"UserPhoneNum\":\"13800000000\",\"IsThirdPartyLogin\":0,\"EXP\":5,\"Level\":2}")).getUserId());
        // An error body carrying exId still yields a user object, with id 0 rather than null.
        assertEquals(0, JsonPaser.parseUser(new JSONObject("\n{\"exId\":\"-1\",\"exDesc\":\"no such user\"}")).getUserId());
    }

    @Test
    public void propertiesNeedUrlAndUploadUrl() throws Exception {
        // Url has spaces around it, and ExtRadios and PlatformPayFilter mix well-formed and
        // malformed entries; the parse must still return the other addresses exactly as written.
        String reply = "\n{\"Url\":\" http://127.0.0.1:18090/imusic/ \",\"upFileUrl\":\"http://127.0.0.1:18090/imusic/upload\","
                + "\"UacUrl\":\"http://127.0.0.1:18090/uac/\",\"FbUrl\":\"http://127.0.0.1:18090/fb/\","
                + "\"PlatformPayUrl\":\"http://127.0.0.1:18090/pay/index.html\","
                + "\"ExtRadios\":\"Hot,3,1,http://127.0.0.1:18090/img/hot.png|x;broken;Mood,7,0\","
                + "\"PlatformPayFilter\":\"10659000|confirm;odd\"}";
        SystemProperties p = JsonPaser.parseSystemProperties(new JSONObject(reply));
        assertEquals("http://127.0.0.1:18090/uac/", p.getUacUrl());
        assertEquals("http://127.0.0.1:18090/fb/", p.getFbUrl());
        assertEquals("http://127.0.0.1:18090/pay/index.html", p.getPlatformPayUrl());

        // Each copy drops one required key from an otherwise parsable reply, so a null result can
        // be traced to that key alone.
        JSONObject noUrl = new JSONObject(reply);
        noUrl.remove("Url");
        assertNull(JsonPaser.parseSystemProperties(noUrl));
        JSONObject noUpload = new JSONObject(reply);
        noUpload.remove("upFileUrl");
        assertNull(JsonPaser.parseSystemProperties(noUpload));
    }
}
