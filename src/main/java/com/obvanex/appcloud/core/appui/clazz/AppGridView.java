/*
 * Shows a grid of items described by a page style, sizing square cells so the columns fit the
 * screen width and passing the item list to an image adapter. Each tap reads the JSON object
 * stored as the tapped cell's tag. If it has a non-empty "href", the text before any "(" is called
 * as a JavaScript function with the tapped position, through the activity's schema processor.
 * Otherwise a new activity is started to show that position in detail, using the current web
 * view's URL. release calls the adapter's cancelAll.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.style.PageStyle;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONObject;

/**
 * 网格列表控件
 */
public final class AppGridView extends GridView{
	
	public AppGridView(Context context,PageStyle config) {
		super(context);
		
		this.config=config;
		// The context must be an AppcloudActivity, or this cast throws ClassCastException.
		this.activity=(AppcloudActivity)context;
		
		this.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				parent.setSelection(position);
				
				JSONObject itemConfig=(JSONObject)view.getTag();
				if(itemConfig!=null)
				{
					//处理点击动作
					String href=JsonUtil.getString(itemConfig, "href", null);
					String target=JsonUtil.getString(itemConfig, "target", null);
					if(href!=null&&href.length()>0)
					{
						Log.i("GridImage", "href:"+href);
						// Only the function name is kept and its arguments are replaced by the
						// position: "showPic(3)" tapped at position 5 becomes
						// "javascript:showPic(5)". An href with no "(" or with "(" at index 0 is
						// used whole.
						int i=href.indexOf("(");
						String functionName=null;
						if(i>0)
						{
							functionName=href.substring(0, i);
						}else
						{
							functionName=href;
						}
						
						AppGridView.this.activity.schemaProcessor.dispatch("javascript:"+functionName+"("+position+")", target);
					}else
					{
						openDetail(position);
					}
				}
			}
		});
		
		
		
		gridAdapter=new GridImageAdapter(activity);
		
		this.setAdapter(gridAdapter);
		this.setVisibility(config.visible?View.VISIBLE:View.GONE);
		this.setBackgroundDrawable(null);
		this.setNumColumns(config.column);
		this.setVerticalSpacing(ScreenUtils.dpToPx(10)); 
		this.setHorizontalSpacing(ScreenUtils.dpToPx(10)); 
		this.setDrawSelectorOnTop(true);
	    this.setSelector(R.drawable.shapedrawable_gridviewitem);
	    // The guard avoids dividing by zero when the column count is zero or less; then the
	    // adapter keeps its own item size.
	    if(config.column>0)
	    {
		    // Screen width, minus the 10dp gaps between columns and the 20dp margins on each side,
		    // is shared equally among the columns. For example, with 3 columns, a 1080px screen
		    // and 1dp = 3px: (1080 - 2*30 - 2*60) / 3 = 300px per cell.
		    int itemSize=(ScreenUtils.screenWidth-(config.column-1)*ScreenUtils.dpToPx(10)-2*ScreenUtils.dpToPx(20))/config.column;
		    gridAdapter.setItemSize(itemSize, itemSize);
	    }
	    gridAdapter.markDirty();
	    gridAdapter.setData(config.content);
		
		
		// The 20dp margins set here match the 2*20dp subtracted in the cell size above, so both
		// must change together.
		RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		
		Params.bottomMargin=ScreenUtils.dpToPx(20);
		Params.topMargin=ScreenUtils.dpToPx(20);
		Params.leftMargin=ScreenUtils.dpToPx(20);
		Params.rightMargin=ScreenUtils.dpToPx(20);
   		
		
   		Params.addRule(RelativeLayout.CENTER_VERTICAL);
		this.setLayoutParams(Params);

		

    	
	}
	
	private AppcloudActivity activity;
	public PageStyle config;
	private GridImageAdapter gridAdapter;
	//处理动作，打开详情
	public final void openDetail(int position)
	{
		Intent intent=new Intent();
        intent.setClass(activity, AppcloudActivity.class);
        String curUrl=null;
        // The URL comes from the current web view, with getCurrentUrl used when getUrl returns
        // null. The detail page is then loaded at that URL with the single-picture parameter
        // appended, together with the picture index.
        curUrl=((AppcloudWebview)activity.appLayout.browserView.currentView.getRefreshableView()).getUrl();
        if(curUrl==null)
        {
	        curUrl=((AppcloudWebview)activity.appLayout.browserView.currentView.getRefreshableView()).getCurrentUrl();
        }
        intent.putExtra(AppConfig.singlePicKey, true);
		intent.putExtra(AppConfig.homeUrlKey, curUrl+AppConfig.singlePicParam);
		intent.putExtra(AppConfig.picIndexKey,position);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	
	public final void release() {
		if(gridAdapter!=null)
		{
			gridAdapter.cancelAll();
		}
	}
}
