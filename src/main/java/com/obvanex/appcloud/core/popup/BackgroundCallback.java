/*
 * Callback for an asynchronous image load that turns the loaded bitmap into the background of the
 * tip's text view, using the owning TipToast's activity resources.
 */
package com.obvanex.appcloud.core.popup;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.obvanex.appcloud.network.AsyncCallbacks;

final class BackgroundCallback implements AsyncCallbacks.ResultCallback {
	final TipToast tipToast;
	
	BackgroundCallback(TipToast tipToast) {
		this.tipToast = tipToast;
	}

	@Override
	public void onResult(Object imageArg, Object textViewArg) {
		TextView textView = (TextView) textViewArg;
		// Nothing changes when the load produced no bitmap or when no view was passed.
		if (imageArg != null) {
			Bitmap bitmap = (Bitmap) imageArg;
			if (textView != null) {
				Drawable bd = new BitmapDrawable(tipToast.activity.getResources(), bitmap);
				textView.setBackgroundDrawable(bd);
			}
		}
	}
}
