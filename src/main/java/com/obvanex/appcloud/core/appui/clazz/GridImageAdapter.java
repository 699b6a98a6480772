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

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.net.AsyncImgLoadExt;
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

	protected ArrayList<AsyncImgLoadExt> loaders = new ArrayList<AsyncImgLoadExt>();

	/**
	 * 管理者
	 */
	private LayoutInflater inflater = null ;

	/**
	 * image显示格式
	 */
	private c_2 displayOptions;

	public GridImageAdapter(AppcloudActivity a) {
		super(a) ;
		this.itemWidth = 120 ;
		this.itemHeight = 120 ;
		//得到管理者
		inflater = activity.getLayoutInflater();
		//设置image的格式
		displayOptions = createDisplayOptions();
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		if(gridView == null || rebindPending) {
			rebindPending = false ;
			gridView = (GridView)parent ;
		}
		RelativeLayout layout = null ;
		if (convertView == null) {
			//通过inflater 获取imageView
			layout =  (RelativeLayout) inflater.inflate(R.layout.grid_image_item, null);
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
		int vip = JsonUtil.getInt(infos, "vip", 0) ;
		if(vip > 0){
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
		//显示图片
		d_2.a().a(imgUrl, imageView, displayOptions) ;
		gridView.clearChildFocus(layout);
		return layout ;
	}
	
	/**
	 * 标记下次getView时重新获取GridView
	 */
	public final void markDirty() {
		rebindPending = true ;
	}
	
	private boolean rebindPending ;

	//获取图片显示的方式
	private c_2 createDisplayOptions()
    {
        synchronized (this)
        {
            if (displayOptions == null)
            	displayOptions = new c_2.a_2()
        			.a(R.drawable.default_load_grid)
        			.a()
        			.b()
        			.c()
        			.d()
        			.a(Bitmap.Config.RGB_565)
        			.f();
        }

        return displayOptions;
    }
}
