/*
 * Chooses one overlay fragment for the picture viewer at construction, based on the gallery's
 * single-picture flag, and shows it at once. Single pictures get a description fragment in the
 * layout container; otherwise a tag fragment goes in the middle container. Rebinding happens only
 * while the fragment is attached, and only single-picture mode lets the overlay be toggled.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.fragment.AppFragment;
import com.obvanex.appcloud.core.fragment.DescriptionFragment;
import com.obvanex.appcloud.core.fragment.MaskingTagFragment;
import com.obvanex.appcloud.core.layout.AppLayoutView;

import org.json.JSONObject;

public final class PicMaskingController {
	private AppcloudActivity activity ;
	
	private boolean singlePicMode ;

	private AppFragment picView ;

	public PicMaskingController(AppcloudActivity a){
		activity = a ;
		// Needs activity.apiManager and activity.appLayout already set, since both are used before
		// the constructor returns.
		singlePicMode = a.apiManager.gallery.isViewSinglePicFlag() ;
		picView = singlePicMode ? new DescriptionFragment(activity) : new MaskingTagFragment(a) ;
		addFragment() ;
	}

	private void addFragment() {
		String tag = AppLayoutView.middleTag ;
		if(picView instanceof MaskingTagFragment) {
			tag = AppLayoutView.middleTag ;
		}else if(picView instanceof DescriptionFragment) {
			tag = AppLayoutView.layoutTag ;
		}
		activity.appLayout.showFragment(tag, picView, "fragment_tag_pic_masking") ;
	}

	public final void removeFragment() {
		activity.appLayout.removeFragment(picView, "fragment_tag_pic_masking") ;
	}

	private boolean isFragmentAdded() {
		try {
			// Any exception from the lookup counts as not added.
			return activity.appLayout.hasFragment(picView, "fragment_tag_pic_masking") ;
		}catch(Exception e) {
			return false ;
		}
	}

	public final void updateFragment(JSONObject data) {
		if(isFragmentAdded()) {
			picView.bindData(data) ;
		}
	}

	public final void toggleFragment(JSONObject data) {
		if(singlePicMode) {
			if(isFragmentAdded()) {
				removeFragment() ;
			}else {
				picView.bindData(data) ;
				addFragment() ;
			}
		}
	}

}
