/*
 * Builds and swaps the gallery view shown in the activity layout's middle region from a JSON
 * config. applyConfig merges each key into the shared PageStyle settings, and missing keys keep
 * their previous value. It forces picture style when the gallery API asks to view a single
 * picture, then removes any existing gallery through clear() before adding the one matching
 * settings.style. After that, a posted runnable moves the browser view's top margin, and a
 * placeholder image appears when a visible gallery has no content. selectedIndex, getSelectedInfo
 * and getSelectedItem read the current selection back out of settings.content.
 */
package com.obvanex.appcloud.core.appui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.clazz.AppGridView;
import com.obvanex.appcloud.core.appui.clazz.CoverFlowGallery;
import com.obvanex.appcloud.core.appui.clazz.PictureGallery;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.style.PageStyle;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * local gallery(Style manager)
 */
public final class GalleryManager {
	AppcloudActivity activity;
	/**
	 * Values of settings.style: 1 builds an AppGridView, 2 a PictureGallery, 3 a CoverFlowGallery;
	 * any other value adds no new gallery.
	 */
	private final int styleSingle = 1;
	private final int stylePicture = 2;
	private final int styleCover = 3;
	/**
	 * Values of settings.layout that decide how the browser view's top margin follows the gallery:
	 * 1 aligns it with the gallery's top, 2 places it below the gallery.
	 */
	private final int layoutOverPage = 1;
	private final int layoutAbovePage = 2;

	/**
	 * Kept across applyJson calls, so each config only overrides the keys it contains.
	 */
	public PageStyle settings;

	public AppGridView plainGallery = null;
	public PictureGallery pictureGallery = null;
	public CoverFlowGallery coverFlowGallery = null;
	private LinearLayout indicatorLayout = null;

	/**
	 * Last gallery view added; the posted margin adjustments read its layout params and height.
	 */
	View currentView;
	private ImageView noContentView;

	/** for js api invoking */
	private Gallery_API galleryApi;
 
	public GalleryManager(AppcloudActivity activity) {
		this.activity = activity;
		galleryApi = this.activity.apiManager.gallery;
		settings = new PageStyle(activity);
	}

	/**
	 * A parse failure is logged and null is passed on, which applyConfig treats as a no-op.
	 */
	public void applyJson(String json) {
		JSONObject config = null;
		try {
			config = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		applyConfig(config);
	}

	private void applyConfig(JSONObject config) {
		if (config != null) {
			settings.singleton = JsonUtil.getInt(config, "singleton", settings.singleton);
			settings.identifier = JsonUtil.getString(config, "identifier", settings.identifier);
			settings.visible = JsonUtil.getBoolean(config, "visible", settings.visible);
			settings.visibleNav = JsonUtil.getBoolean(config, "visibleNav", settings.visibleNav);
			settings.column = JsonUtil.getInt(config, "column", settings.column);
			settings.style = JsonUtil.getInt(config, "style", settings.style);
			settings.selection = JsonUtil.getInt(config, "selection", settings.selection);
			settings.layout = JsonUtil.getInt(config, "layout", settings.layout);
			// The config gives image width and height in dp; they are stored in pixels.
			settings.imageWidth = ScreenUtils.dpToPx(JsonUtil.getInt(config, "imageWidth", settings.imageWidth));
			settings.imageHeight = ScreenUtils.dpToPx(JsonUtil.getInt(config, "imageHeight", settings.imageHeight));
			settings.enableMultiTouch = JsonUtil.getBoolean(config, "enableMultiTouch", settings.enableMultiTouch);
			settings.autoPlayPeriod = JsonUtil.getInt(config, "autoPlayPeriod", settings.autoPlayPeriod);
			settings.content = JsonUtil.getJSONArray(config, "content", settings.content);
			settings.scaleType = JsonUtil.getString(config, "scaleType", settings.scaleType);
			settings.singPic = JsonUtil.getBoolean(config, "singPic", settings.singPic);
			settings.onSelectedJsFunName = JsonUtil.getString(config, "onSelectedJsFunName",
					settings.onSelectedJsFunName);

			// This method only ever sets the flag and never clears it.
			if(settings.singPic) {
				galleryApi.setViewSinglePicFlag(true);
			}
			
			// Single-picture mode overrides the configured style and sizes the picture gallery to
			// the full screen width and content height.
			if (galleryApi.isViewSinglePicFlag()) {
				settings.style = stylePicture;
				settings.imageWidth = ScreenUtils.screenWidth;
				settings.imageHeight = ScreenUtils.contentHeight;
			}

			switch (settings.style) {
				case styleSingle:
					clear();
					plainGallery = new AppGridView(activity, settings);
					currentView = plainGallery;
					activity.appLayout.addViewToRegion(AppLayoutView.middleTag, 0, currentView);
					break;
				case stylePicture:
					if (galleryApi.isViewSinglePicFlag()) {
						// Starts from the index requested through the API; a negative index means
						// the picture must be found by its cid instead.
						settings.selection = galleryApi.getViewPicIndex();

						// calc gallery pos index
						if (settings.selection < 0) {
							// Scans content for the first item whose infos.cid equals the API's
							// cid, treating a missing cid as "0". For example, cid 42 found at
							// content index 3 gives selection 3.
							int cid = galleryApi.getViewPicCid();
							for (int i = 0; i < settings.content.length(); i++) {
								JSONObject imageItem = JsonUtil.getJSONObjectAt(settings.content, i);
								JSONObject imageInfos = JsonUtil.getChildJSONObject(imageItem, "infos");
								String _cid = JsonUtil.getString(imageInfos, "cid", "0");
								if(Integer.valueOf(_cid)==cid) {
									settings.selection = i;
									break;
								}
							} 
						}
						// No match, or empty content, falls back to the first picture.
						if (settings.selection < 0) {
							settings.selection = 0;
						}
					}
				
					clear();
					pictureGallery = new PictureGallery(activity,settings);
					pictureGallery.setBackgroundDrawable(null);
					currentView = pictureGallery;
					activity.appLayout.addViewToRegion(AppLayoutView.middleTag, -1, currentView);
					// The indicator goes into the overlay top layout rather than the middle
					// region, so clear() removes it separately.
					indicatorLayout = pictureGallery.showGalleryViewPage();

					if (indicatorLayout != null) {
						Log.i("GalleryManager", "add indicator layout");
						activity.appLayout.overlayTopLayout.addView(indicatorLayout, new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					}
					break;
				case styleCover:
					clear();
					coverFlowGallery = new CoverFlowGallery(activity, settings);
					currentView = coverFlowGallery;
					activity.appLayout.addViewToRegion(AppLayoutView.middleTag, 0, currentView);
					// Cover flow also adds its album name and time views to the region; clear()
					// removes all three.
					activity.appLayout.addViewToRegion(AppLayoutView.middleTag, -1, coverFlowGallery.mAlbumName);
					activity.appLayout.addViewToRegion(AppLayoutView.middleTag, -1, coverFlowGallery.mAlbumTime);
					break;
			}

			// adjust web view pos
			if (currentView != null) {
				if (settings.layout == layoutOverPage) {
					// Posting defers the work until the view has been laid out, so its layout
					// params and height reflect the added gallery.
					currentView.post(new Runnable() {

						@Override
						public void run() {

							if (activity.appLayout.browserView != null) {

								RelativeLayout.LayoutParams newP = (RelativeLayout.LayoutParams) activity.appLayout.browserView.getLayoutParams();
								RelativeLayout.LayoutParams indP = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
								// Over-page layout: the browser view starts at the gallery's own
								// top margin, so the gallery overlaps it.
								newP.topMargin = indP.topMargin;
								activity.appLayout.browserView.setLayoutParams(newP);

								Log.i("GalleryManager", "in LocGallery1,over, set webview topMargin:" + newP.topMargin);
							}

						}
					});

				} else if (settings.layout == layoutAbovePage) {
					currentView.post(new Runnable() {
						@Override
						public void run() {
							if (activity.appLayout.browserView != null) {
								RelativeLayout.LayoutParams newP = (RelativeLayout.LayoutParams) activity.appLayout.browserView.getLayoutParams();

								// Above-page layout: the browser starts below the gallery, and a
								// hidden gallery adds no height. For example, a gallery top margin
								// of 50 and a height of 300 give a browser top margin of 350.
								int indicatorHeight = settings.visible ? currentView.getHeight() : 0;
								RelativeLayout.LayoutParams indP = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
								newP.topMargin = indP.topMargin + indicatorHeight;
								activity.appLayout.browserView.setLayoutParams(newP);

								Log.i("GalleryManager", "in LocGallery2, top, set webview topMargin:" + newP.topMargin);

							}

						}
					});

				}
			}

			// The placeholder appears only for a visible gallery with null or empty content and is
			// created once; any other case removes it.
			if (settings.visible && (settings.content == null || settings.content.length() == 0)) {
				if (noContentView == null) {
					noContentView = new ImageView(activity);
					noContentView.setBackgroundResource(R.drawable.no_content);
					RelativeLayout.LayoutParams noConttentParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					activity.appLayout.insertViewIntoRegion(AppLayoutView.middleTag, noContentView, noConttentParams);
				}
			} else {
				hideNoContent();
			}

		}

	}

	public void hideNoContent() {
		if (noContentView != null) {
			activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, noContentView);
			noContentView = null;
		}
	}

	/**
	 * Detaches every gallery view and the indicator and nulls their references. This leaves at
	 * most one gallery attached after applyConfig. Each step is skipped when its reference is
	 * already null.
	 */
	public void clear() {
		if (plainGallery != null) {
			activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, plainGallery);
			plainGallery = null;
		}
		if (indicatorLayout != null) {
			Log.i("GalleryManager", "remove");
			activity.appLayout.overlayTopLayout.removeView(indicatorLayout);
			indicatorLayout = null;
		}

		if (pictureGallery != null) {
			pictureGallery.clear();
			activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, pictureGallery);
			pictureGallery = null;
		}
		if (coverFlowGallery != null) {
			activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, coverFlowGallery);
			activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, coverFlowGallery.mAlbumName);
			activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, coverFlowGallery.mAlbumTime);
			coverFlowGallery = null;
		}

	}

	public void preview() {
		if (settings.style == stylePicture && pictureGallery != null) {
			pictureGallery.preview();
		}
	}

	/**
	 * Grid style, or a style whose gallery does not exist, reports index 0; picture style asks
	 * PictureGallery for its real selected position.
	 */
	private int selectedIndex() {
		int index = 0;
		if (settings.style == stylePicture && pictureGallery != null) {
			index = pictureGallery.getRealSelectedItemPosition();
		} else if (settings.style == styleCover && coverFlowGallery != null) {
			index = coverFlowGallery.getSelectedItemPosition();
		}
		return index;
	}
	
	/**
	 * Returns the "infos" child of the selected content item, or null for a negative index.
	 * Exceptions while reading are swallowed.
	 */
	public JSONObject getSelectedInfo() {
		JSONObject item = null;
		int index = selectedIndex();
		try {
			if (index >= 0) {
				item = JsonUtil.getJSONObjectAt(settings.content, index);
				item = JsonUtil.getChildJSONObject(item, "infos");
			}
		}catch(Exception e){}
		return item;
	}
	
	/**
	 * Same lookup as getSelectedInfo, but returns the whole content item.
	 */
	public JSONObject getSelectedItem() {
		JSONObject item = null;
		int index = selectedIndex();
		try {
			if (index >= 0) {
				item = JsonUtil.getJSONObjectAt(settings.content, index);
			}
		}catch(Exception e){}
		return item;
	}

	/**
	 * Stops or releases whichever galleries exist without detaching them; detaching is left to
	 * clear().
	 */
	public void stop() {
		if (pictureGallery != null) {
			pictureGallery.stop();
		}
		if (plainGallery != null) {
			plainGallery.release();
		}
		if (coverFlowGallery != null) {
			coverFlowGallery.stop();
		}
	}

	/**
	 * Only the grid gallery opens an item by position; other styles ignore the call.
	 */
	public void setPosition(int pos) {
		if (plainGallery != null) {
			plainGallery.openDetail(pos);
		}
	}

}
