/*
 * Shows a styled, positioned toast described by JSON. The description comes from a JSON string,
 * from a message with an icon resource, or from a message alone, and all three paths funnel into
 * showTip. showTip styles the single TextView that forms the toast (text, colours, padding, icon,
 * background) and places the toast by gravity and margin. It then drives visibility with a Timer:
 * ShowTask reshows the toast repeatedly, and HideTask cancels the toast and the timer after the
 * duration. Remote icons and backgrounds missing from ImageCache are fetched by AsyncImageLoader
 * and applied later through IconCallback and BackgroundCallback, which share this object's view.
 */
package com.obvanex.appcloud.core.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TipToast Toast提示消息
 */
public final class TipToast extends AppClazzBase {
    /**
     * Package-visible so that ShowTask and HideTask can show, cancel and stop them. The timer
     * holds the schedule of the current tip only.
     */
    Toast toast;
    Timer timer;
    private Context context;
	public static String actionName = "tip";
	
	private TextView textView;
    
    /**
     * Leaves toast, textView and context unset. Only the Context constructor prepares them for
     * showTip.
     */
    public TipToast() {
	}
    
    /**
     * The toast uses one TextView as its whole view, and every tip reuses and restyles that same
     * view.
     */
    public TipToast(Context context) {
    	this.context = context;
    	toast = new Toast(context);
    	textView = new TextView(context);
    	toast.setView(textView);
    }

    public void show(String json) {
		JSONObject object = null;
		// A null result from JsonUtil.parseObject shows nothing.
		object = JsonUtil.parseObject(json);
		if (object != null) {
	        showTip(object);
		}
    }
       
    /**
     * 显示Toast
     * @param message 要显示的文字
     * @param imageId 要显示的图标
     * @param duration 显示的持续时间
     */
    public void showWithIcon(String message, int imageId, int duration) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("message", message);
			object.put("duration", duration);
			// imageId is a drawable resource id, and showTip uses it only when no icon URL is
			// given.
			object.put("imageId", imageId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (object != null) {
	        showTip(object);
		}
    }

    /**
     * 显示Toast
     * @param message 要显示的文字
     * @param duration 显示的持续时间
     */
    public void showFor(String message, int duration) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("message", message);
			object.put("duration", duration);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (object != null) {
	        showTip(object);
		}
    }

	/**
	 * 显示Toast提示
	 * 
	 * @param tipJson 要显示的内容 
	 * 		  message : string 要显示的文字信息
	 * 		  duration : number 显示的时间,单位为毫秒 ,默认为2000ms
	 * 		  textColor : string 字体颜色，默认为黑色："0xff000000" 
	 * 		  bgColor : string 背景颜色,默认为灰色："0xffcfcfcf"
	 * 		  bgImg : string 背景图片地址
	 * 		  icon : string 要显示的图标的地址
	 * 		  imageId : number 要显示的图标的id
	 * 		  gravity_horizental: "left|center|right" 水平取值，默认center 
	 * 		  gravity_vertical: "top|center|bottom" 垂直取值，默认bottom 
	 * 		  margin_horizental: 水平偏移量，默认0 
	 * 		  margin_vertical: 垂直偏移量，默认0.25
	 */
	@SuppressWarnings("deprecation")
	private void showTip(JSONObject tipJson) {
		if (tipJson != null) {
			// 文字信息
			String textFromUser = JsonUtil.getString(tipJson, "message", (String) null);
	        // 字体颜色
			String textColorStr = JsonUtil.getString(tipJson, "textColor", "0xff000000");
	        // A -2 result from parseHexColor marks an unusable colour string, so the default
	        // string is parsed instead.
	        int textColor = AppConfig.parseHexColor(textColorStr);
	        if (textColor == -2) {
	        	textColor = AppConfig.parseHexColor("0xff000000");
	        }
	        // 水平位置取值
	        String x_pos = JsonUtil.getString(tipJson, "gravity_horizental", "center");
	        // 垂直位置取值
	        String y_pos = JsonUtil.getString(tipJson, "gravity_vertical", "bottom");
	        // 对话框的显示时间
	        int duration = JsonUtil.getInt(tipJson, "duration", 2000);
	        // 水平偏移量
	        float offset_x = JsonUtil.getFloat(tipJson, "margin_horizental", 0);
	        // 垂直偏移量
	        float offset_y = JsonUtil.getFloat(tipJson, "margin_vertical", 0.25F);
	        
	        // 设置字体颜色
	        textView.setTextColor(textColor); 
	        // 设置显示的信息
	        textView.setText(textFromUser); 
	        // 设置padding内边距,上下左右
	        textView.setPadding(15, 8, 15, 8); 
	        // 设置字体大小
	        textView.setTextSize(16);
	        // 设置文字在textView上的排列方式，居中
	        textView.setGravity(Gravity.CENTER); 
	        
	        // 背景颜色
			int bgColor = AppConfig.parseHexColor(JsonUtil.getString(tipJson, "bgColor", "0xffcfcfcf"));
			if (bgColor == -2) {
				bgColor = AppConfig.parseHexColor("0xffcfcfcf");
			}
	        // 背景图片地址
			String bgUrl = JsonUtil.getString(tipJson, "bgImg", (String) null);
	        // 图标
	        String iconUrl = JsonUtil.getString(tipJson, "icon", (String) null);
			int imageId = JsonUtil.getInt(tipJson, "imageId", 0);
	        // An icon URL takes precedence over imageId. The cached bitmap, possibly null, is set
	        // on the left side at once. On a cache miss the loader fetches the image, and
	        // IconCallback sets it later.
	        if (iconUrl != null) {
	        	Bitmap bitmap = ImageCache.getInstance(context).get(iconUrl);
	        	Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
	        	// 图标显示在文字左侧
	        	textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	        	if (bitmap == null) {
	        		new AsyncImageLoader(context, textView, bitmap == null, false, new IconCallback(this)).execute(new String[]{iconUrl});
	        	}
	        } else {
	        	// An imageId of 0 means no icon is set here.
	        	if (imageId != 0) {
	        		Drawable drawable = context.getResources().getDrawable(imageId);
	        		textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	        	}
	        } 
	        
	        // A background image takes the place of bgColor. On a cache miss the image is applied
	        // later by BackgroundCallback, so until then the view keeps its previous background.
	        if (bgUrl != null) {
	    		Bitmap bmp = ImageCache.getInstance(context).get(bgUrl);
	    		if (bmp == null){
	    			AsyncCallbacks.ResultCallback callback = new BackgroundCallback(this);
	    			new AsyncImageLoader(context, textView, true, false, callback).execute(new String[]{bgUrl});
	    		} else {
	    			Drawable bd = new BitmapDrawable(activity.getResources(), bmp);
	    			textView.setBackgroundDrawable(bd);
	    		}
	        } else {
	        	// Without an image, the background is a filled rounded rectangle of bgColor with a
	        	// corner radius of 5.
	        	PaintDrawable drawable = new PaintDrawable();
	        	drawable.setCornerRadius(5F); // 设置圆角
	        	Paint paint = drawable.getPaint();
	        	paint.setColor(bgColor);
	        	paint.setStyle(Paint.Style.FILL);
	        	textView.setBackgroundDrawable(drawable);
	        }
	        
	        // 水平位置取值
	        if (x_pos.equalsIgnoreCase("left")) {
	        	if (y_pos.equalsIgnoreCase("top")) {
	        		toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0); 
	        	} else if (y_pos.equalsIgnoreCase("center")) {
	        		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0); 
	        	} else if (y_pos.equalsIgnoreCase("bottom")) {
	        		toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0); 
	        	}
	        } else if (x_pos.equalsIgnoreCase("center")) {
	        	if (y_pos.equalsIgnoreCase("top")) {
	        		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
	        	} else if (y_pos.equalsIgnoreCase("center")) {
	        		toast.setGravity(Gravity.CENTER, 0, 0); 
	        	} else if (y_pos.equalsIgnoreCase("bottom")) {
	        		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0); 
	        	}
	        } else if (x_pos.equalsIgnoreCase("right")) {
	        	if (y_pos.equalsIgnoreCase("top")) {
	        		toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0); 
	        	} else if (y_pos.equalsIgnoreCase("center")) {
	        		toast.setGravity(Gravity.CENTER | Gravity.RIGHT, 0, 0); 
	        	} else if (y_pos.equalsIgnoreCase("bottom")) {
	        		toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0); 
	        	}
	        }
	        // 调整水平及垂直偏移量
	        toast.setMargin(offset_x, offset_y);
	
	        // The previous tip's timer is cancelled so that its tasks cannot show or hide the
	        // toast during this tip.
	        if (timer != null) {
	        	timer.cancel();
	        	timer = null;
	        }
	        
	        timer = new Timer();
	        // 循环调用，在duration时间内反复显示Toast
	        timer.schedule(new ShowTask(this), 100, duration/1000 + 1); 
	        // 在duration时间后取消显示Toast
	        timer.schedule(new HideTask(this), duration); 
		}
	}
}
