/*
 * Shows a share dialog built entirely in code, with a title, a two-row list of share targets, an
 * optional cancel row and a hidden progress area. Launch extras supply the shared object, an app
 * id and whether to show the cancel row. Tapping a row calls the matching UserApi share method and
 * returns its ResultMessage to the caller as the activity result. Cancelling by tap or back key
 * returns code 6 instead. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, swaps the list for the progress area while the share request runs.
 */
package com.fenberen.imuapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenberen.imuapp.model.ResultMessage;
import com.fenberen.imuapp.model.ShareObject;
import com.fenberen.imuapp.sdk.UserApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微信分享对话框
 * 
 */
public class WXShareDialogActivity extends Activity {

	private LinearLayout pbLayout;
	private ProgressBar progressBar;
	private TextView tv_tips;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean isDisplayCancel = intent.getBooleanExtra("isDisplayCancel",
				false);
		// shareObject and appId are captured by the list click listener below and passed to every
		// share call.
		ShareObject shareObject = (ShareObject) intent.getSerializableExtra("shareObject");
		final String appId = intent.getStringExtra("appId");
		int textcolor = Color.rgb(138, 206, 255);
		// requestWindowFeature must run before setContentView, which is called near the end of
		// this method, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		LinearLayout mainLayout = new LinearLayout(this);
		// Rows and title are sized to 80% of the screen width; for example, a 1080 px wide display
		// gives int(864.0) = 864 px.
		int layoutWidth = (int) (this.getWindowManager().getDefaultDisplay()
				.getWidth() * 0.8);

		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.DKGRAY);

		LinearLayout.LayoutParams titleLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		rowLayoutParam.width = layoutWidth;
		titleLayoutParam.width = layoutWidth;
		titleLayoutParam.height = 85;

		TextView textView = new TextView(this);
		textView.setText("微信分享");
		textView.setTextSize(24);
		textView.setTextColor(textcolor);
		textView.setPadding(10, 13, 10, 13);
		mainLayout.addView(textView, titleLayoutParam);

		LinearLayout.LayoutParams lineLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lineLayoutParam.height = 3;
		LinearLayout lineLayout = new LinearLayout(this);
		lineLayout.setBackgroundColor(textcolor);
		mainLayout.addView(lineLayout, lineLayoutParam);

		listView = new ListView(this);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map;

		map = new HashMap<String, String>();
		map.put("CONTENT", "分享给微信好友");
		list.add(map);

		map = new HashMap<String, String>();
		map.put("CONTENT", "分享给微信朋友圈");
		list.add(map);

		// Each map's "CONTENT" value is bound to the built-in text1 view, so list order decides
		// click positions: 0 is the first map added, 1 the second.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				android.R.layout.simple_list_item_1, new String[] { "CONTENT" },
				new int[] { android.R.id.text1 });

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				ResultMessage resultMessage = null;
				// Positions other than 0 and 1 cannot occur with the two-row list, so
				// resultMessage is only used inside the matching case.
				switch (position) {
				case 0:
					// 分享给好友
					resultMessage = UserApi.WXShareToFriend(
							WXShareDialogActivity.this, shareObject, appId);
					returnResult(resultMessage);
					break;
				case 1:
					// 分享到朋友圈
					resultMessage = UserApi.WXShareToTimeLine(
							WXShareDialogActivity.this, shareObject, appId);
					returnResult(resultMessage);
					break;
				}
			}
		});

		mainLayout.addView(listView, rowLayoutParam);

		// The separator and cancel row are added only when the caller asked for them; the back key
		// still cancels either way.
		if (isDisplayCancel) {
			LinearLayout.LayoutParams lineLayoutParam2 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lineLayoutParam2.height = 1;
			LinearLayout lineLayout2 = new LinearLayout(this);
			lineLayout2.setBackgroundColor(Color.LTGRAY);
			mainLayout.addView(lineLayout2, lineLayoutParam2);

			TextView tv_cancel = new TextView(this);
			tv_cancel.setGravity(Gravity.CENTER);
			tv_cancel.setTextColor(Color.WHITE);
			tv_cancel.setText("取 消");
			tv_cancel.setPadding(10, 15, 10, 15);
			tv_cancel.setTextSize(20);
			tv_cancel.setClickable(true);
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelDialog();
				}
			});
			mainLayout.addView(tv_cancel, rowLayoutParam);
		}

		// The progress area starts GONE and takes no space until the receiver reveals it.
		pbLayout = new LinearLayout(this);
		pbLayout.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams pbLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		progressBar = new ProgressBar(this);
		tv_tips = new TextView(this);
		tv_tips.setTextSize(15);

		pbLayout.addView(progressBar, pbLayoutParams);
		pbLayout.addView(tv_tips, pbLayoutParams);
		pbLayout.setVisibility(View.GONE);

		mainLayout.addView(pbLayout, rowLayoutParam);
		setContentView(mainLayout);

		// These two action strings must match the broadcasts sent while a share request runs;
		// other actions are not delivered here.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("intent_wxshare_request_start");
		intentFilter.addAction("intent_wxshare_request_finish");
		registerReceiver(intentReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {

		// Pairs with the registerReceiver call in onCreate; dropping either side leaks the
		// receiver or makes this call throw.
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	/**
	 * 拦截按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the cancel result and finishes before the default handling runs, so the caller
		// receives code 6 rather than a plain cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelDialog();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 关闭Dialog
	private void cancelDialog() {
		Intent intent = new Intent();
		ResultMessage resultMessage = new ResultMessage();
		// 6: share cancelled result code
		resultMessage.setResultCode(6);
		resultMessage.setResultDesc("操作取消");
		intent.putExtra("ResultMessage", resultMessage);
		setResult(6, intent);
		finish();
	}

	// 结束Dialog
	private void returnResult(ResultMessage resultMessage) {
		Intent intent = new Intent();
		intent.putExtra("ResultMessage", resultMessage);
		// The activity result code is whatever the share call reported, so the caller can branch
		// on it without unpacking the extra.
		setResult(resultMessage.getResultCode(), intent);
		finish();
	}

	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The progress area is given the list's current height before the list is hidden, so
			// the dialog keeps its size when one view replaces the other.
			ViewGroup.LayoutParams lp = pbLayout.getLayoutParams();
			lp.height = listView.getHeight();
			pbLayout.setLayoutParams(lp);

			if ("intent_wxshare_request_start".equals(action)) {
				listView.setVisibility(View.GONE);
				tv_tips.setText("请求发送中...");
				pbLayout.setVisibility(View.VISIBLE);
			} else if ("intent_wxshare_request_finish".equals(action)) {
				tv_tips.setText("请求已发送，请稍候");
				pbLayout.setVisibility(View.VISIBLE);
			}

		}
	};
}
