/*
 * Shows a SplashView and updates its progress, with every view call posted to the UI thread.
 * initStartAnim creates the view; setProgress and addProgress forward values while it exists.
 * stopStartAnim hides the view and clears the field, after which isShowing is false and the
 * progress calls do nothing.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.SplashView;
import com.obvanex.appcloud.core.appui.clazz.JsApi;

public class Splash_API extends BaseApi {
	
	public static final String TAG = Splash_API.class.getSimpleName();
	public static final String INTERFACE_NAME = "splash";

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	public Splash_API(AppcloudActivity activity) {
		super(activity);
	}

	SplashView startAnim;

	public void initStartAnim() {
		// Each call builds a new SplashView and replaces the field. The view is created on the
		// calling thread, and only show is posted.
		startAnim = new SplashView(mActivity);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(null != startAnim)
				startAnim.show();
			}
		});
	}

	public void setProgress(final int progress) {
		// Checked twice: here to avoid posting at all, and again inside run because stopStartAnim
		// may clear the field before the posted task executes.
		if(startAnim!= null)
		{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
					
					if(null != startAnim)
					startAnim.setProgress(progress);
				
				
			}
		});
		}
	}
	
	public void addProgress(final  int progress) {
		if(startAnim!= null)
		{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
					
					if(null != startAnim)
					startAnim.addProgress(progress);
				
				
			}
		});
		}
	}

	public boolean isShowing() {
		return startAnim != null;
	}

	public void stopStartAnim() {
		if (startAnim != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(null != startAnim)
					startAnim.hide();
					 // The field is cleared on the UI thread, so isShowing can still return true
					 // until this task has run.
					 startAnim = null;
					
				}
			});
		}
	}
}
