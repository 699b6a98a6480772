/*
 * Stand-in for the WeChat callback screen of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * WeChat answers a request by starting <package>.wxapi.WXEntryActivity with the response in the intent's extras;
 * this screen reads the result code into a BaseResp and hands it to onResp, and closes when there is none.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXCallbackActivity extends Activity {
	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
			finish();
			return;
		}
		// Only errCode is filled here, unlike the WeChat SDK, which reads the whole response from
		// the intent.
		BaseResp resp = new BaseResp();
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
		onResp(resp);
	}

	public void onResp(BaseResp resp) {
		finish();
	}
}
