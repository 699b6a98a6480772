package com.fenberen.imuapp.utils;

import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Signature {

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	 /**
     * 计算签名
     *
     * @param data
     *            要签名的串
     * @param key
     *            密钥
     */
    public static String calculateRFC2104HMAC(String data, String key) throws SignatureException {
    	// Any failure, including null data or key, becomes a SignatureException that carries only
    	// the message; the cause is not kept.
    	try {
    		// get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            // base64-encode the hmac by using the utility in the SDK
	    	    String result = android.util.Base64.encodeToString(rawHmac, android.util.Base64.DEFAULT);
	    	    return result;
			} else {
				String result = android.util.Base64.encodeToString(rawHmac, android.util.Base64.DEFAULT);
				return result;
			}

		} catch (Exception e) {
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
    }

    /**
     * 获取签名秘钥
     */
    public static byte[] generateKey() throws NoSuchAlgorithmException {
        // get a key generator for HMAC-SHA1
        KeyGenerator keyGen = KeyGenerator.getInstance(HMAC_SHA1_ALGORITHM);
        // generate a key from the generator
        SecretKey key = keyGen.generateKey();
        // get the raw key bytes
        key.getEncoded();
        // Returns the raw key bytes of a newly generated HMAC-SHA1 key.
        return key.getEncoded();
    }

    public static void main(String[] args) throws SignatureException {
        String input = calculateRFC2104HMAC("02055501234__5__1", "123456");
        System.out.println(input);
    }
	
	
	
}
