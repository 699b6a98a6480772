/*
 * Checks, under Robolectric, which URL pairs UrlUtils.isSameUrl treats as one page and what domain
 * extractDomain returns.
 */
package com.obvanex.appcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that decide whether a tab's WebView is reused and which host a link belongs to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UrlUtilsTest {

    @Test
    public void sameUrlComparesPathAndSharedParameters() {
        // The host matches regardless of case, and only parameters present in both must agree: x
        // is only in the first, y=2 is in both.
        assertTrue(UrlUtils.isSameUrl("http://a.com/p?x=1&y=2", "http://A.com/p?y=2"));
        assertFalse(UrlUtils.isSameUrl("http://a.com/p?x=1", "http://a.com/p?x=2"));
        assertFalse(UrlUtils.isSameUrl("http://a.com/p", "http://a.com/q"));
        // An empty or null URL never matches.
        assertFalse(UrlUtils.isSameUrl("", "http://a.com/p"));
        assertFalse(UrlUtils.isSameUrl(null, "http://a.com/p"));
    }

    @Test
    public void domainFallsBackToDottedAddressWithPort() {
        // Subdomains are dropped, leaving the last two labels.
        assertEquals("abc.com", UrlUtils.extractDomain("http://xyz.abc.com/index.html"));
        // A numeric address stays whole, port included.
        assertEquals("127.0.0.1:8080", UrlUtils.extractDomain("http://127.0.0.1:8080/app/"));
    }
}
