/*
 * Performs HTTP requests against the app server and returns the body as text or JSON. The JSON
 * entry points fill in the server from MusicApplication and default timeouts of 10000 ms, then
 * call the string request. The string request builds the URL by concatenation, sends the stored
 * session cookie and can store a new one from the response. The JSON layer turns server error
 * fields into MusicException, and on session expiry logs in again and retries once.
 * HttpRequest4StringNoSession is a separate path with fixed timeouts and no cookie handling.
 */
package com.fenberen.imuapp.utils;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.sdk.SystemApi;
import com.fenberen.imuapp.sdk.SystemUtil;
import com.fenberen.imuapp.sdk.UserApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class HttpRequest {
	
	public static JSONObject HttpRequest4JsonObj(String urlInterface, String parameterData,  boolean autoSaveSession) throws IOException, MusicException{
		return HttpRequest4JsonObj(urlInterface, parameterData, 10000, 10000, autoSaveSession);
	}
	
	public static String HttpRequest4String(String urlInterface, String parameterData, boolean autoSaveSession) throws IOException{
		return HttpRequest4String(MusicApplication.getServer(), urlInterface, parameterData, 10000, 10000, autoSaveSession);
	}

	public static JSONObject HttpRequest4JsonObj(String urlInterface, String parameterData, int iConnTimeOut, int iReadTimeOut,  boolean autoSaveSession) throws IOException, MusicException
	{
		return HttpRequest4JsonObj(MusicApplication.getServer(), urlInterface, parameterData, iConnTimeOut, iReadTimeOut, autoSaveSession);
	}
	
	public static JSONObject HttpRequest4JsonObj(String server, String urlInterface, String parameterData, int iConnTimeOut, int iReadTimeOut,  boolean autoSaveSession) throws IOException, MusicException
	{
		JSONObject jsonObject = null;
		
		try {
			String result = HttpRequest4String(server, urlInterface, parameterData, iConnTimeOut, iReadTimeOut, autoSaveSession);
			jsonObject = new JSONObject(result);
			
			//检测是否含有服务器返回的错误信息
            if(!jsonObject.isNull("exId")){
            	// Any non-null exId marks a server error; a non-numeric value throws
            	// NumberFormatException, which the generic catch below turns into a null result.
            	int errorCode = Integer.valueOf(jsonObject.getString("exId"));
            	String errorDesc = jsonObject.getString("exDesc");
            	// session失效
            	if (errorCode == -33) {
            		// Without a stored account type there is no way to log in again, so error -33
            		// is thrown as a MusicException like any other error.
            		if (MusicApplication.getAccountType() == null || 
            				MusicApplication.getAccountType().length() == 0) {
                		throw new MusicException(errorCode,errorDesc);
            		}else {
            			// Account type "0" logs in again with the device values (IMSI, product,
            			// source, version, secret); any other type uses the account credentials.
            			// Login failures are ignored and the request is retried anyway.
            			try {
							String account = MusicApplication.getAccount();
							String accountType = MusicApplication.getAccountType();
                			String productType = MusicApplication.getProductType();
                			String imsi = MusicApplication.getImsi();
                			String source = MusicApplication.getSource();
                			String version = MusicApplication.getVersion();
                			String secret = MusicApplication.getSecret();
                			// 手机登录重新登录
                			if (MusicApplication.getAccountType().equalsIgnoreCase("0")) {
                				UserApi.login(imsi, productType, source, version, secret);
                			} else {
                				// 帐号登录
                				UserApi.login(account, accountType, productType, imsi, source,version);
                			}
						} catch (Exception e) {
						}
            			
            			// 重新请求URL
            			String result2 = HttpRequest4String(server, urlInterface, parameterData, iConnTimeOut, iReadTimeOut, autoSaveSession);
            			jsonObject = new JSONObject(result2);
            			// The retry happens only once; if the response still carries exId, the
            			// method returns null instead of throwing.
            			if (!jsonObject.isNull("exId")){
            				jsonObject = null;
            			}
            		}
				} else {
					throw new MusicException(errorCode,errorDesc);
				}

			}
		} catch (IOException e) {
			throw e;
		} catch (MusicException e) {
			throw e;
		} catch (Exception e) {
			// IOException and MusicException pass through unchanged, but any other failure, such
			// as malformed JSON, yields null, so callers must handle both a throw and a null
			// result.
			jsonObject = null;
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	public static String HttpRequest4String(String server, String urlInterface, String parameterData, int iConnTimeOut, int iReadTimeOut, boolean autoSaveSession) throws IOException
	{
        if (SystemUtil.isDebugLogMode(null)) {
	        parameterData += "&sdkversion=V1.9.4";
		}
		
	    // Parts are concatenated with no separator or encoding, so urlInterface and parameterData
	    // must already contain the query delimiters and escaped values; network status and type
	    // are always appended.
	    String urlName = server + urlInterface + parameterData + 
				"&Network=" + MusicApplication.getNetworkStatus() + "&NetworkType=" + MusicApplication.getNetworkType();
	    
		String result = "";
		BufferedReader in = null;
		try {
			String mobAgent = MusicApplication.getMobileUserAgent();
			URL authUrl = new URL(urlName);
			URLConnection conn = authUrl.openConnection();

			// This is a process-wide system property, so it affects later connections too, not
			// only this one.
			System.setProperty("http.keepAlive", "false");

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", mobAgent);

			// 设置连接超时时间
			conn.setConnectTimeout(iConnTimeOut);
			// 设置请求超时时间
			conn.setReadTimeout(iReadTimeOut);
		   
			String channel = MusicApplication.getAPN();
		    // On the cmwap access point the proxy is set through process-wide system properties;
		    // nothing here clears them, so they stay for later requests.
		    if ( (channel != null) && (channel.compareToIgnoreCase("cmwap") == 0) ) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort","80" );
			}
			// 加入session ID
			String sessionID = MusicApplication.getSessionId();
			// Only the first ';'-separated segment of the stored cookie is sent, e.g.
			// "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc;".
			if (sessionID != null && sessionID.length() > 0){
				String cookies[] = sessionID.split(";");
				conn.setRequestProperty("Cookie",
						cookies[0] + ";");
			}

			conn.connect();

			// 根据输入流的开头判断内容类型
			String charset = URLConnection.guessContentTypeFromStream(conn
					.getInputStream());
			// A non-null guess from the stream takes precedence over the Content-Type header. If
			// the chosen value has a charset parameter, the text after "charset=" is used, e.g.
			// "text/html; charset=GBK" gives "GBK"; otherwise UTF-8 is assumed.
			if (charset == null)
				charset = conn.getContentType();
			int idx;
			if ((charset != null) && ((idx = charset.indexOf("charset=")) > 0))
				charset = charset.substring(idx + 8);
			else
				charset = "utf-8";
			
			if (SystemUtil.isDebugLogMode(null)) {
				LogUtil.d("HttpRequest authUrl", authUrl.toString());
			}
			// Only the first Set-Cookie value containing JSESSIONID is stored, whole, in
			// MusicApplication; later requests send its first segment as above.
			if (autoSaveSession) {
                Map<String, List<String>> map = conn.getHeaderFields();
                for (String key : map.keySet()) {
                	if (null != key) {
                		if (key.compareToIgnoreCase("Set-Cookie") == 0) {
							List<String> list = map.get(key);
							for (int i = 0; i < list.size(); i++) {
								String cookie = list.get(i);
								if (cookie.contains("JSESSIONID")){
									MusicApplication.setSessionId(cookie);
									break;
								}
							}
						}
                	}
                }
			}
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
			String line = "";
			while ((line = in.readLine()) != null) {
				// Each line is prefixed with a newline, so a non-empty result starts with one and
				// has none at the end; an empty body gives "".
				result += "\n" + line;
			}
		} catch (IOException e) {
			// I/O failures are logged, reported through SystemApi.report with the URL (errors from
			// reporting are ignored) and then rethrown.
			LogUtil.e("HttpRequest4String", "throws IOException. urlName:" + urlName, e);
			try {
				SystemApi.report("ApiFailed", urlName);
			} catch (Exception e2) {
			}
			throw e;
		} catch (OutOfMemoryError e){
			// Out-of-memory and other exceptions are only logged; the method then returns whatever
			// text was read, possibly empty or partial.
			LogUtil.e("HttpRequest4String", "throws OutOfMemoryError. urlName:" + urlName, e);
		} catch (Exception e) {
			LogUtil.e("HttpRequest4String", "throws Exception. urlName:" + urlName, e);
		}
		return result;
	}

	/**
	 * Unlike HttpRequest4String, this sends no cookie, adds no network parameters, uses fixed 3000
	 * ms timeouts and never throws: any failure leaves an empty or partial result.
	 */
	public static String HttpRequest4StringNoSession(String server, String urlInterface) {

        if (SystemUtil.isDebugLogMode(null)) {
        	urlInterface += "&sdkversion=V1.9.4";
		}
	    String urlName = server + urlInterface;
	    
		String result = "";
		BufferedReader in = null;
		try {
			String mobAgent = MusicApplication.getMobileUserAgent();
			URL authUrl = new URL(urlName);
			URLConnection conn = authUrl.openConnection();

			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", mobAgent);

			// 设置连接超时时间（3秒）
			conn.setConnectTimeout(3000);
			// 设置请求超时时间（3秒）
			conn.setReadTimeout(3000);

			conn.connect();

			// 根据输入流的开头判断内容类型
			String charset = URLConnection.guessContentTypeFromStream(conn
					.getInputStream());
			// Same charset rule as the session request, but the fallback is gb2312 instead of
			// UTF-8.
			if (charset == null)
				charset = conn.getContentType();
			int idx;
			if ((charset != null) && ((idx = charset.indexOf("charset=")) > 0))
				charset = charset.substring(idx + 8);
			else
				charset = "gb2312";
			
			if (SystemUtil.isDebugLogMode(null)) {
				LogUtil.d("HttpRequest authUrl", authUrl.toString());
			}
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
			String line = "";
			while ((line = in.readLine()) != null) {
				result += "\n" + line;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
 		}
		return result;
	}
}
