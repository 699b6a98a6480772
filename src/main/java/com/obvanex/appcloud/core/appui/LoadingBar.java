/*
 * Shows or hides the layout's shared progress bar from a JSON config. The "enable" and "visible"
 * flags persist between calls. show() does nothing while the bar is disabled or a splash is
 * showing, and both methods only switch visibility between GONE and VISIBLE.
 */
package com.obvanex.appcloud.core.appui;

import android.view.View;
import android.widget.ProgressBar;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONObject;

public final class LoadingBar extends AppClazzBase {
	public static String barName = "loadingbar";
	private boolean enabled = true;
	private boolean visible = false;
	private ProgressBar progressBar;

	public LoadingBar(AppcloudActivity context) {
		super(context);
		progressBar = activity.appLayout.loadingBar;
	}

	public void applyJson(String json) {
		// A null config keeps the previous flags but still reapplies show or hide.
		JSONObject config = JsonUtil.parseObject(json);
		if (config != null) {
			enabled = JsonUtil.getBoolean(config, "enable", enabled);
			visible = JsonUtil.getBoolean(config, "visible", visible);
		}

		if (visible && enabled) {
			show();
		} else {
			hide();
		}
	}

	public void show() {
		// A null apiManager or splash counts as no splash showing. A bar that is already visible
		// or INVISIBLE is left alone.
		if (enabled && progressBar.getVisibility() == View.GONE && (activity.apiManager == null || (activity.apiManager.splash == null || !activity.apiManager.splash.isShowing())) ) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
	}

}
