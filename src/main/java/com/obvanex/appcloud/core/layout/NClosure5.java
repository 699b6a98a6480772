package com.obvanex.appcloud.core.layout;

import android.graphics.Bitmap;

import com.obvanex.appcloud.network.AsyncCallbacks;

final class NClosure5 implements AsyncCallbacks.ResultCallback {
	final TabButton button;

	NClosure5(TabButton paramTabButton) {
		this.button = paramTabButton;
	}

	@Override
	public final void onResult(Object paramObject1, Object paramObject2) {
		Bitmap localBitmap = (Bitmap) paramObject1;
		if ((localBitmap != null)
				&& (!button.isTabSelected())) {
			button.setIconBitmap(localBitmap);
		}
	}
}
