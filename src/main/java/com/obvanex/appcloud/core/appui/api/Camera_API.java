/*
 * Takes a photo with the camera app or picks one from a content chooser for page script, then
 * reports the result to JavaScript callbacks named in the request. getPicture stores the callback
 * names, target size and quality in fields, then launches an activity whose request code encodes
 * the source. onActivityResult decodes that code, loads and scales the bitmap, Base64-encodes a
 * JPEG copy and calls back with a file URI and the encoded data. Because these fields are shared,
 * a second request before the first result arrives overwrites the first request's callbacks and
 * settings.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照相相关功能处理
 */
public class Camera_API extends BaseApi {
	
	public static String TAG = Camera_API.class.getSimpleName();
	
	/**"camera"*/
	public static String INTERFACE_NAME = "camera";
	
	/**
	 * A function path vetted by callbackName. It is spliced into a javascript: URL when a result
	 * arrives; onFailCall is used the same way for errors.
	 */
	public String onSuccessCall;
	
	public String onFailCall;
	
	//data url的格式
	private static final int DATA_URL = 0;//返回base64编码的照片 
	private static final int FILE_URI = 1;//返回照片路径 
	//照片来源
	private static final int PHOTOLIBRARY = 0; //从图集中选择
	private static final int CAMERA = 1; //拍照
	private static final int SAVEDPHOTOALBUM = 2;//从本地中选择
	//宽高和图片质量设置
	private Uri imageUri; 
	/**
	 * Base64 JPEG text produced by processPicture. It is reset to null after each success
	 * callback.
	 */
	private String mImgData;
	/**
	 * Bounds for scaleBitmap. A zero or negative value in one dimension means it is derived from
	 * the other.
	 */
	private int targetWidth,targetHeight;
	private int mQuality;
	//照片格式
	private static final int JPEG = 0;
	private static final int PNG = 1;
	
	public Camera_API(AppcloudActivity activity) {
		super(activity);
	}

	/**
	 * Parses the request and launches either the camera or the chooser. Defaults are
	 * destinationType DATA_URL, sourceType CAMERA, screen width and height as targets, JPEG and
	 * quality 100.
	 */
	public void getPicture(String jsonObject){
		JSONObject jo = null;
        try {
            jo = new JSONObject(jsonObject);
        } catch (JSONException e) {
            // Malformed JSON is only printed, so neither callback fires for it.
            e.printStackTrace();
        }
        if(jo!=null){
        	onSuccessCall = callbackName(JsonUtil.getString(jo, "onSuccess", ""));
            onFailCall  = callbackName(JsonUtil.getString(jo, "onFail", ""));
            // Any value other than DATA_URL, compared case-insensitively, selects FILE_URI.
            int imgType = JsonUtil.getString(jo, "destinationType", "DATA_URL").equalsIgnoreCase("DATA_URL")?DATA_URL:FILE_URI;
            // Any sourceType other than CAMERA selects PHOTOLIBRARY, so SAVEDPHOTOALBUM never
            // results from this parse.
            int sourceType = JsonUtil.getString(jo, "sourceType", "CAMERA").equalsIgnoreCase("CAMERA")?CAMERA:PHOTOLIBRARY;
            targetWidth = JsonUtil.getInt(jo, "targetWidth", ScreenUtils.screenWidth);
            targetHeight = JsonUtil.getInt(jo, "targetHeight", ScreenUtils.screenHeight);
            String encodeType = JsonUtil.getString(jo, "encodingType", "JPEG");
            int encodingType;
            // Only JPEG or jpg picks JPEG. Anything else, such as "png" or "gif", picks PNG.
            if(encodeType.equalsIgnoreCase("JPEG")||encodeType.equalsIgnoreCase("jpg"))
            	encodingType = JPEG;
            else
            	encodingType = PNG;
            int quality = JsonUtil.getInt(jo, "quality", 100);
            
            if( sourceType == PHOTOLIBRARY || sourceType == SAVEDPHOTOALBUM )
            {
            	getImage(quality, sourceType, imgType);
            }
            else if (sourceType == CAMERA){
                 // Take picture using device's camera
            	takePicture(quality,imgType,encodingType);
             }
        }
	}
	
	/**
	 * Accepts a dotted chain of JavaScript identifiers, such as "app.onDone" or "$cb". Anything
	 * else, such as "f()" or "a;b", becomes the empty string, so only a plain function path is
	 * placed before the parentheses of the callback script.
	 */
	private static String callbackName(String name) {
		if (name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
			return name;
		}
		return "";
	}
	
	/**
	 * The camera app is told to write into a fixed file in the temp cache dir, Pic.jpg or Pic.png
	 * by encoding, so each capture replaces the last one.
	 */
	public void takePicture(int quality, int destType, int encodingType) {
        mQuality = quality;

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Specify file so that large image is captured and returned
        File photo;
        if (encodingType == JPEG) {	
            photo = new File(CacheDirs.getCacheDir(getCtx(), CacheDirs.tempDir), "Pic.jpg");
        }
        else
        {
            photo = new File(CacheDirs.getCacheDir(getCtx(), CacheDirs.tempDir), "Pic.png");
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        // The request code is 33 + destType, so 33 or 34. onActivityResult computes 34 / 16 - 1 =
        // 1, which is CAMERA.
        getCtx().startActivityForResult(intent,(destType + 32) + 1);
        getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
	
	
	public void getImage(int quality, int srcType, int returnType)
	{
		mQuality = quality;
		Intent intent = new Intent();
		String title = "Get Picture";
		intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The request code is (srcType + 1) * 16 + returnType + 1. For PHOTOLIBRARY with FILE_URI
        // that is 16 + 1 + 1 = 18, and 18 / 16 - 1 = 0 decodes back to PHOTOLIBRARY.
        getCtx().startActivityForResult(Intent.createChooser(intent, title), (srcType + 1) * 16 + returnType + 1);
        getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
     * Scales the bitmap to the target width and height, keeping its aspect ratio.
     *
     * @param bitmap
     */
    public Bitmap scaleBitmap(Bitmap bitmap) 
    {
    	int picMaxWidth = targetWidth;
    	int picMaxHeight = targetHeight;
    	int bmpWidth = bitmap.getWidth();
    	int bmpHeight = bitmap.getHeight();
    	// With both targets zero or negative, the bitmap is returned unscaled. Otherwise the
    	// result can be larger or smaller than the source.
    	if(picMaxWidth > 0 || picMaxHeight > 0)
    	{
    		// When only one bound is given, the other follows the bitmap's aspect ratio using
    		// integer division.
    		if(picMaxWidth>0 && picMaxHeight <= 0)
    		{
    			picMaxHeight = (picMaxWidth * bmpHeight)/bmpWidth;
    		}
    		else if(picMaxWidth <= 0 && picMaxHeight > 0)
    		{
    			picMaxWidth = (picMaxHeight * bmpWidth)/bmpHeight;
    		}
    		else
    		{
	    		double picRatio = (double)picMaxWidth/(double)picMaxHeight;
	    		double bmpRatio = (double)bmpWidth/(double)bmpHeight;
	    		
	    		// Example: a 1080x1920 target and a 4000x3000 bitmap give ratios 0.5625 and 1.333.
	    		// The bitmap is wider, so the height becomes 1080 * 3000 / 4000 = 810, giving
	    		// 1080x810. With equal ratios, both targets are used as they are.
	    		if(bmpRatio > picRatio)
	    		{
	    			picMaxHeight = (picMaxWidth * bmpHeight)/bmpWidth;
	    		}
	    		else if( bmpRatio < picRatio )
	    		{
	    			picMaxWidth = (picMaxHeight * bmpWidth)/bmpHeight;
	    		}
    		}
    		// The scaled bitmap replaces the local reference and is what callers go on to encode
    		// and recycle.
    		bitmap = Bitmap.createScaledBitmap(bitmap, picMaxWidth, picMaxHeight, true);
    	}
    	return bitmap;
    }
    
    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     * @param requestCode       	The request code originally supplied to startActivityForResult(),
     *                           							   allowing you to identify who this result came from.
     * @param resultCode    			The integer result code returned by the child activity through its setResult().
     * @param data            			An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Get src type from request code
    	{
	        // Only the source is decoded from the code. Every success sends both fileuri and
	        // dataurl.
	        int srcType = (requestCode / 16) - 1;
	        
	        if (srcType == CAMERA) 
	        {
	            // If CAMERA
	            if (resultCode == Activity.RESULT_OK) 
	            {
	                try 
	                {
	                     Bitmap bitmap = null;
	                     try
	                     {
	                    	 // The first choice is the file the camera app was told to write
	                    	 // through imageUri. If that file is missing, the data URI in the
	                    	 // result intent is tried instead.
	                    	 bitmap = Images.Media.getBitmap(this.getCtx().getContentResolver(), imageUri);
	                     }
	                     catch( FileNotFoundException e ){
	                         try{
		                     	// data may be null here. Any exception in this fallback, including
		                     	// that case, ends in the fail callback.
		                     	Uri uri = data.getData();
		                        bitmap = BitmapFactory.decodeStream(this.getCtx().getContentResolver().openInputStream(uri)); 
		                     }
	                         catch( Exception ee){
	                        	 e.printStackTrace();
	                        	 failPicture("Error capturing image.");
	                        	 return;
	                         }
	                     }
	                     
	                     if(bitmap == null)
	                     {
	                    	 failPicture("Error capturing image.");
	                     }
	                     else
	                     {
		                     bitmap = scaleBitmap(bitmap);
		                     processPicture(bitmap);
		                     // If sending filename back
		                     ContentValues values = new ContentValues();
		                     values.put(Media.MIME_TYPE, "image/jpeg");
		                     Uri uri = null;
		                     
		                 	 try {
			                     uri = this.getCtx().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		                 	 } catch (UnsupportedOperationException e) {
		                 		System.out.println("Can't write to external media storage.");
			 	                try {
				                 	uri = getCtx().getContentResolver().insert(Media.INTERNAL_CONTENT_URI, values);
			 	                } catch (UnsupportedOperationException ex) {
			 		 	           System.out.println("Can't write to internal media storage.");
			 		 	           failPicture("Error capturing image - no media storage found.");
			 		 	           return;
			 	                }
		                 	 }
		                     // Add compressed version of captured image to returned media store Uri
		                     OutputStream os = this.getCtx().getContentResolver().openOutputStream(uri);
		                     bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
		                     os.close();
		                     
		                     //  Send Uri back to JavaScript for viewing image
		                     this.onSuccess(uri.toString(), mImgData);
		                     // Clearing mImgData keeps a later result from reporting this photo's
		                     // data. recycle frees the pixels before the explicit gc hint.
		                     mImgData = null; // re-initialize mImageData
		                     bitmap.recycle();
		                     bitmap = null;
		                     System.gc();
	                     }
	                  } 
	                  catch (IOException e) {
	                      e.printStackTrace();
	                      failPicture("Error capturing image.");
	                  }
	            } 
	            else if (resultCode == Activity.RESULT_CANCELED) 
	            {
	                this.failPicture("Camera cancelled.");
	            }
	            else 
	            {
	                this.failPicture("Did not complete!");
	            }
	        }
	        // If retrieving photo from library
	        else if ((srcType == PHOTOLIBRARY) || (srcType == SAVEDPHOTOALBUM)) 
	        {
	            if (resultCode == Activity.RESULT_OK) 
	            {
	                // The chosen content uri is passed back unchanged as fileuri. No media store
	                // copy is made for library picks.
	                Uri uri = data.getData();
	                ContentResolver resolver = this.getCtx().getContentResolver();
	                Bitmap bitmap = null;
	                try {
	                    bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));
	                    if (bitmap == null) {
	                    	failPicture("Error retrieving image.");
	                    	return;
	                    }
	                    bitmap = scaleBitmap(bitmap);
	                    processPicture(bitmap);
	                    // The bitmap is recycled right after encoding because only mImgData is
	                    // needed for the callback.
	                    bitmap.recycle();
	                    bitmap = null;
	                } catch (FileNotFoundException e) {
	                	e.printStackTrace();
	                	failPicture("Error retrieving image.");
	                	return;
	                }
	                this.onSuccess(uri.toString(), mImgData);
	                mImgData = null;
	            }
	            else if (resultCode == Activity.RESULT_CANCELED) 
	            {
	                failPicture("Selection cancelled.");
	            }
	            else 
	            {
	                failPicture("Selection did not complete!");
	            }
	        }
    	}
    }
    
    /**
     * 将bitmap转成字符串
     * 
     * @param bitmap
     */
    public void processPicture(Bitmap bitmap) 
    {
        // Always encodes JPEG at mQuality, even for a PNG request, so dataurl holds Base64 JPEG
        // bytes with no data: prefix.
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream();  
        byte[] jpegBytes = null;
        try {
            // If compress returns false, the method returns early and mImgData keeps its previous
            // value.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, jpegData)) 
            {
                jpegBytes = jpegData.toByteArray();
                byte[] output = Base64.encodeBase64(jpegBytes);
                try
                {
                	mImgData = new String(output);
                }catch (Exception e) {}
            }
            else
            	return;
        } catch (Exception e) {
            failPicture("Error compressing image.");
        }
    }
	
    /**
     * 
     *  This method is called if an error occurs during image selection or processing.
     *
     * @param err
     */
    public void failPicture(String err) {
    	// Builds javascript:onFailCall({"message":...}) and dispatches it with an empty target.
    	// JSONObject's string form embeds the message as a JSON literal.
    	JSONObject jo = new JSONObject();
    	try {
			jo.put("message", err);
			String js = "javascript:" + onFailCall + "(" + jo + ")";
			mSchemaProcessing.dispatch(js,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Called when image succeeds; the result is handed to the success callback as a JSON object.
     * 
     * @param fileUri
     * @param dataUrl
     */
    public void onSuccess(String fileUri, String dataUrl) {
    	// The callback receives {"fileuri":...,"dataurl":...}. JSONObject.put drops a null value,
    	// so the dataurl key is absent when no encoded data exists.
    	JSONObject jo = new JSONObject();
    	try {
			jo.put("fileuri", fileUri);
			jo.put("dataurl", dataUrl);
			String js = "javascript:" + onSuccessCall + "(" + jo + ")";
			mSchemaProcessing.dispatch(js,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * @see com.obvanex.appcloud.core.appui.api.BaseApi#getInterfaceName()
	 */
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

}
