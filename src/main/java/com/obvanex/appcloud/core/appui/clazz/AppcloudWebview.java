/*
 * Wraps the platform WebView so that loads and reloads are posted to the view's message queue and
 * dropped once destroy has set the destroyed flag, while touch gestures are shared with the
 * hosting activity's appLayout. currentUrl records a URL as soon as loadUrl accepts it, before the
 * posted load runs. The context must be an AppcloudActivity, because the touch handling casts it.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LayoutNodeBuilder;
import com.obvanex.appcloud.util.ScreenUtils;

public class AppcloudWebview extends WebView {

	public final String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Kept so getWebChromeClient can return the client that was set; a client set after destroy is
	 * not stored.
	 */
	private WebChromeClient webChromeClient = null;

	private boolean destroyed = false;

	public String currentUrl = "";

	private float downX;
	private float downY;
	private boolean touchPending = false;
	private boolean interceptEnabled = true;
	private boolean loadPending = false;

	public AppcloudWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		if (!destroyed) {
			webChromeClient = client;
			super.setWebChromeClient(client);
		}
	}

	public final WebChromeClient getWebChromeClient() {
		return webChromeClient;
	}

	@Override
	public void destroy() {
		destroyed = true;
		super.destroy();
	}

	@Override
	public void reload() {
		if (!destroyed) {
			post(new Runnable() {
				@Override
				public final void run() {
					AppcloudWebview.super.reload();
				}
			});
		}
	}

	public final boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public void loadUrl(final String url) {
		// URLs of fewer than four characters and built-in layout names are dropped, and currentUrl
		// keeps its previous value.
		if (destroyed
				|| url == null
				|| url.length() < 4
				|| (LayoutNodeBuilder.isBuiltInLayout(url)))
			return;

		currentUrl = url;
		post(new Runnable() {
			@Override
			public final void run() {
				Log.i("AppcloudWebview", "finally loadUrl:" + url);
				AppcloudWebview.super.loadUrl(url);
			}
		});
	}

	// Horizontal drags are handed on to the activity's sliding menu.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (destroyed)
			return false;

		// Once past the destroyed check, the WebView handles every event first, and its result is
		// returned whatever is forwarded below.
		boolean result = super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (interceptEnabled) {
				float dx = Math.abs(event.getRawX() - downX);
				float dy = Math.abs(event.getRawY() - downY);
				// Forwarded only when the drag from the down point is wider than 100 dp and more
				// horizontal than vertical; e.g. down at x=100, y=100 and a move to x=400, y=150
				// give dx=300 and dy=50, which is forwarded if 100 dp is under 300 px. Clearing
				// touchPending also lets the later UP or CANCEL reach appLayout.
				if (dx > ScreenUtils.dpToPx(100) && dx > dy) {
					touchPending = false;

					((AppcloudActivity) getContext())
							.appLayout
							.onTouchEvent(event);
				} else {
					touchPending = true;
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			touchPending = true;
			if (interceptEnabled) {
				((AppcloudActivity) getContext())
						.appLayout
						.onTouchEvent(event);
				downX = event.getRawX();
				downY = event.getRawY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!touchPending) {
				((AppcloudActivity) getContext())
						.appLayout
						.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!touchPending) {
				((AppcloudActivity) getContext())
						.appLayout
						.onTouchEvent(event);
			}
			break;
		}
		return result;
	}

	public final void setInterceptEnabled(boolean enabled) {
		interceptEnabled = enabled;
	}
}
