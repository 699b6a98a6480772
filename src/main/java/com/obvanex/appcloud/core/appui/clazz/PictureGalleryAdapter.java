/*
 * Adapter for the full-screen picture gallery: each page loads the row's url image through
 * Universal Image Loader into a zoomable view. In multi-picture mode it shows a loading image and
 * a percentage while bytes arrive. A failed load posts its position to a MessageHandler, whose
 * listener opens the gallery's network error page only if that page is still selected. The gallery
 * is captured from getView's parent and reused by the error listener and by refreshCurrentItem,
 * which NetTipController calls to retry the selected image.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONObject;

public final class PictureGalleryAdapter extends BaseImageAdapter {

	private DisplayImageOptions displayOptions;

	private LayoutInflater inflater ;

	/**
	 * 记录页面缩放类型
	 */
	private ScaleType scaleType = ScaleType.CENTER ;

	private PictureGallery gallery ;
        
        private MessageHandler errorHandler;

	public PictureGalleryAdapter(AppcloudActivity a) {
		super(a) ;
		inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

		// Mode is read once here. Both branches build the same options, but only the multi-picture
		// handler gets a listener, so in single-picture mode a failure opens no error page from
		// this class.
		if(activity.apiManager.gallery.isViewSinglePicFlag()){
            errorHandler = new MessageHandler();
            displayOptions = createDisplayOptions();
        } else {
            displayOptions = createDisplayOptions();
            errorHandler = new MessageHandler(new MessageHandler.MessageListener(){
                @Override
                public final void onMessage(int pos){
                    // Acts only while the failed position is still selected, the gallery is
                    // attached and no error page is up, so late or repeated failures for other
                    // pages do nothing.
                    if(gallery.getSelectedItemPosition() == pos
                            && gallery.getParent() != null && !gallery.isNetErrorShowing()){
                        gallery.showNetError();
                    }
                }
            });
        }
	}

	public final void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType ;
	}

	@Override
	public final int getCount() {
		return (data == null || data.length() == 0) ? 0 : data.length() ;
	}

	@Override
	public final Object getItem(int position) {
		int count = getCount() ;
		// Wraps the position, e.g. count 4 and position 6 give 2; an empty adapter returns 0.
		return (count == 0) ? 0 : (position % count) ;
	}

        /**
         * Reflects only the latest getView call: it is cleared at the start of each call and set
         * when a load completes, whichever page that load belongs to.
         */
        private volatile boolean loaded;
        
        public final synchronized void setLoaded(boolean loaded){
            this.loaded = loaded;
        }
        
        public final synchronized boolean isLoaded() {
            return loaded;
        }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if(gallery == null) {
			// The parent is the PictureGallery itself. The error listener and refreshCurrentItem
			// need this reference, so they depend on getView having run once.
			gallery = (PictureGallery)parent;
		}
		RelativeLayout rLayout = null ;
		setLoaded(false);
		if (convertView == null) {
			rLayout = (RelativeLayout)inflater.inflate(R.layout.picture_gallery_item,  null);
			rLayout.setBackgroundColor(Color.TRANSPARENT);
			rLayout.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
		} else {
			rLayout = (RelativeLayout) convertView ;
		}

		final ZoomImageView imageView = (ZoomImageView) rLayout.findViewById(R.id.imageview) ;
		//还可以设置显示格式
		imageView.setScaleType(scaleType);
		final TextView percentText = (TextView) rLayout.findViewById(R.id.textview_percent);
		// Hidden on each bind because recycled pages may still show the previous percentage.
		percentText.setVisibility(View.GONE);
		int pos = 0 ;
		if(getCount() != 0) {
			pos = (position % getCount()) ;
		}
		final JSONObject obj = JsonUtil.getJSONObjectAt(data, pos) ;
		rLayout.setTag(obj);
		String imgURL = JsonUtil.getString(obj, "url", null) ;
		String imgSmallURL = JsonUtil.getString(obj, "small_photo", null);
		ImageLoader.getInstance().displayImage(imgURL, imageView, displayOptions, new SimpleImageLoadingListener(){
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
                            if(activity.apiManager.gallery.isViewSinglePicFlag()){
                                imageView.setImageResource(R.drawable.default_load_new);
                            }else{
                                imageView.setImageResource(R.drawable.img_loading);
                                percentText.setText("0%");
                                percentText.setVisibility(View.VISIBLE);
                            }
                            // The placeholder is stretched to the page, and onLoadingComplete
                            // restores the chosen scale type.
                            imageView.setScaleType(ScaleType.FIT_XY);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap imgBitmap) {
                            imageView.setImageBitmap(imgBitmap);
                            imageView.setScaleType(scaleType);
                            setLoaded(true);
                            if(!activity.apiManager.gallery.isViewSinglePicFlag()){
                                percentText.setVisibility(View.GONE);
                            }
			}

			// position is the raw adapter position, which the listener compares with the gallery's
			// selected position.
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // 加载失败交给errorHandler：当前选中的图片显示网络错误页
                            errorHandler.handler.sendEmptyMessage(position);
			}
			
		}, new ImageLoadingProgressListener(){

                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        if(!activity.apiManager.gallery.isViewSinglePicFlag()){
                            imageView.setImageResource(R.drawable.img_loading);
                            // current 512 of total 2048 gives 25. With total 0 the double division
                            // gives Infinity or NaN, which the cast turns into Integer.MAX_VALUE
                            // or 0.
                            Integer percent = (int) (((1.0 * current) / total) * 100);
                            percentText.setText(percent == null ? "0%" : percent.toString() + "%");
                            percentText.setVisibility(View.VISIBLE);
                        }
                    }
			
		});
		return rLayout ;
	}
        
    /**
     * image显示格式
     * 
     * @return
     */
    private DisplayImageOptions createDisplayOptions()
    {
        synchronized (this)
        {
            // No placeholders here because the loading listener sets them; images are cached in
            // memory and on disk as RGB_565.
            if (displayOptions == null)
            	displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        }

        return displayOptions;
    }

	public final void refreshCurrentItem() {
		// The child index is the selected position minus the first visible one, e.g. 7 minus 6
		// gives child 1. Passing that child back as convertView rebinds it in place and restarts
		// its load; nothing happens when the selected page is off screen.
		View v = gallery.getChildAt(gallery.getSelectedItemPosition() - gallery.getFirstVisiblePosition()) ;
		if(v != null) {
			gallery.getAdapter().getView(gallery.getSelectedItemPosition(), v, gallery) ;
		}
	}
}
