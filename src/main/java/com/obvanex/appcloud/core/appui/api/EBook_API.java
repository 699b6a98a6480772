/*
 * Opens e-books for the "ebook" interface. read parses the JSON text and passes it to an
 * EbookLauncher created on first use, and onGotNewStyle drops the launcher so the next read
 * creates a new one.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.EbookLauncher;

import org.json.JSONObject;

public class EBook_API extends BaseApi {

	public static String TAG = "EBook_API";
	public static String INTERFACE_NAME = "ebook";

	EbookLauncher reader = null;

	public EBook_API(AppcloudActivity appcloudActivity) {
		super(appcloudActivity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getInheritInterface(WebView wv) {
		return null;
	}

	public JsApi getNewInterface(WebView wv) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	public void read(String json) {

		if (reader == null) {
			reader = new EbookLauncher(mActivity);
		}
		// Malformed JSON, or a failure inside openEbook, is caught and printed, and nothing
		// reaches the caller.
		try {
			JSONObject js = new JSONObject(json);
			reader.openEbook(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if (reader != null) {
			reader = null;
		}
	}
}
