/*
 * Shows a reusable error fragment over the picture gallery's middle area and removes it again. The
 * fragment's refresh callback reloads the gallery's selected image and then hides the tip, while
 * its network callback opens the Wi-Fi settings screen.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.fragment.WebErrorFragment;
import com.obvanex.appcloud.core.layout.AppLayoutView;

public final class NetTipController {
	private AppcloudActivity activity ;
	private Fragment netTipFragment;
	private PictureGallery gallery ;

	public NetTipController(AppcloudActivity a, PictureGallery g){
		activity = a ;
		gallery = g ;
	}

	final class ReloadErrorImpl implements WebErrorFragment.ErrorHelper {

		@Override
		public void refresh() {
			// Posted to the gallery so the reload and removal run on the UI thread after pending
			// layout; the cast assumes the gallery uses PictureGalleryAdapter.
			gallery.post(new Runnable(){
				@Override
				public void run() {
					PictureGalleryAdapter adapter = (PictureGalleryAdapter) gallery.getAdapter() ;
					adapter.refreshCurrentItem() ;
					hideNetTip() ;
				}
			}) ;
		}

		@Override
		public void setNetConnect() {
			activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}

	}

	public final void showNetTip() {
		// Created once and reused for later shows.
		if(netTipFragment == null) {
			netTipFragment = new WebErrorFragment(new ReloadErrorImpl()) ;
		}
		if(activity.appLayout != null) {
			activity.appLayout.showFragment(AppLayoutView.middleTag, netTipFragment, "fragment_tag_pic_net_tip") ;
			activity.getSupportFragmentManager().executePendingTransactions() ; // 立即生效：同时到达的下一次加载失败才看得到错误页已显示
		}
	}

	public final void hideNetTip() {
		if(netTipFragment != null) {
			activity.appLayout.removeFragment(netTipFragment, "fragment_tag_pic_net_tip") ;
		}
	}

	public final boolean isNetTipShowing() {
		// Reports false when the activity has no layout yet.
		return activity.appLayout == null ? false : activity.appLayout.hasFragment(netTipFragment, "fragment_tag_pic_net_tip") ;
	}
}
