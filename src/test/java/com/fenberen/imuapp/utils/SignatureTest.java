package com.fenberen.imuapp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login signature the SDK server checks: HMAC-SHA1, Base64 with Android's trailing newline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignatureTest {

    @Test
    public void hmacMatchesKnownVector() throws Exception {
        // The expected value ends in a newline because the encoding wraps its output; a signature
        // without it would no longer equal this string.
        assertEquals("7eY9C/JzfaBwkWCsCv1vs9nlsAA=\n", Signature.calculateRFC2104HMAC("02055501234__5__1", "123456"));
    }
}
