/*
 * Shows the bundled error page in a full-size WebView with JavaScript enabled. When a helper is
 * given, it is exposed to the page's script as "errHelper", so the page can call refresh or
 * setNetConnect.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class WebErrorFragment extends Fragment {

	public interface ErrorHelper {
		public void refresh();
		public void setNetConnect();
	}

	private ErrorHelper helper;
	/**
	 * With this constructor helper stays null and the page gets no bridge object.
	 */
	public WebErrorFragment(){
	}
	public WebErrorFragment(ErrorHelper helper){
		this.helper = helper;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		
		WebView webView = new WebView(getActivity());
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		
		if (helper != null) {
			
			// Registered before loadUrl, so the object is present when the page's script first
			// runs.
			webView.addJavascriptInterface(helper , "errHelper");
			
		}

		
		webView.loadUrl("file:///android_asset/error.html");
		return webView;
	}


}
