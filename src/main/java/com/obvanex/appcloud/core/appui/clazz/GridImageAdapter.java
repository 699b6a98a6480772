/*
 * Grid adapter that builds tiles from the shared JSONArray, showing each row's small_photo through
 * Universal Image Loader with one placeholder image, plus a badge when the row's infos.vip is
 * above zero. It keeps the GridView it draws into, captured from getView's parent, and markDirty
 * makes the next getView capture it again.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * ImageAdapter for the View(GridView)
 *
 */
public final class GridImageAdapter extends BaseImageAdapter {

	/**
	 * 获取GridView控件
	 */
	private GridView gridView ;

	protected ArrayList<AsyncImageLoader> loaders = new ArrayList<AsyncImageLoader>();

	/**
	 * 管理者
	 */
	private LayoutInflater inflater = null ;

	/**
	 * image显示格式
	 */
	private DisplayImageOptions displayOptions;

	public GridImageAdapter(AppcloudActivity a) {
		super(a) ;
		// Starts at 120 by 120 instead of the base class's zero; setItemSize can change it.
		this.itemWidth = 120 ;
		this.itemHeight = 120 ;
		//得到管理者
		inflater = activity.getLayoutInflater();
		//设置image的格式
		displayOptions = createDisplayOptions();
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		// The parent is the GridView itself, so it is cached on the first call and captured again
		// after markDirty.
		if(gridView == null || rebindPending) {
			rebindPending = false ;
			gridView = (GridView)parent ;
		}
		RelativeLayout layout = null ;
		if (convertView == null) {
			//通过inflater 获取imageView
			layout =  (RelativeLayout) inflater.inflate(R.layout.grid_image_item, null);
			// Size is applied only when a tile is inflated; recycled tiles keep the size they were
			// created with.
			layout.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
		} else {
			layout = (RelativeLayout) convertView ;
		}
		ImageView imageView    = (ImageView)layout.findViewById(R.id.imageview) ;
		ImageView badgeView    = (ImageView)layout.findViewById(R.id.imageview_badge) ;
		//设置图片的格式
		imageView.setScaleType(ScaleType.CENTER_CROP);
		JSONObject obj = JsonUtil.getJSONObjectAt(data, pos) ;
		layout.setTag(obj);
		String imgUrl = JsonUtil.getString(obj, "small_photo", null) ;
		JSONObject infos = JsonUtil.getChildJSONObject(obj, "infos") ;
		// A missing infos object or vip key reads as 0. Both branches set visibility because
		// recycled tiles may still show the previous row's badge.
		int vip = JsonUtil.getInt(infos, "vip", 0) ;
		if(vip > 0){
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
		//显示图片
		ImageLoader.getInstance().displayImage(imgUrl, imageView, displayOptions) ;
		gridView.clearChildFocus(layout);
		return layout ;
	}
	
	/**
	 * 标记下次getView时重新获取GridView
	 */
	public final void markDirty() {
		// Read and cleared by the next getView.
		rebindPending = true ;
	}
	
	private boolean rebindPending ;

	//获取图片显示的方式
	private DisplayImageOptions createDisplayOptions()
    {
        synchronized (this)
        {
            // Built once under the adapter's lock. The same placeholder covers loading, empty URL
            // and failure, and RGB_565 stores two bytes per pixel instead of four.
            if (displayOptions == null)
            	displayOptions = new DisplayImageOptions.Builder()
        			.showImageOnLoading(R.drawable.default_load_grid)
        			.showImageForEmptyUri(R.drawable.default_load_grid)
        			.showImageOnFail(R.drawable.default_load_grid)
        			.cacheInMemory(true)
        			.cacheOnDisk(true)
        			.bitmapConfig(Bitmap.Config.RGB_565)
        			.build();
        }

        return displayOptions;
    }
}
