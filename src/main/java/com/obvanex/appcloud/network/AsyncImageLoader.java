/*
 * Downloads an image over HTTP as an AsyncCallbacks task, copies the bytes to a temporary file,
 * decodes a Bitmap sampled to reqWidth by reqHeight, and stores it in ImageCache under its URL.
 * With saveResult set, the result is also center-cropped to that size and cached under a
 * size-specific key. When a Handler is supplied, progress goes to it as message code 14 with the
 * percent in arg1: 0 to 90 while bytes are read, 90 once reading ends, and 100 after a successful
 * decode. Cancellation is a volatile flag, checked before the request and again before decoding
 * starts.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.util.BitmapDecoder;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.ScreenUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * 网络异步图片加载任务
 * 
 */
public final class AsyncImageLoader extends AsyncCallbacks
{
	@Override
	protected final Object decode(final InputStream is)
	{
		// Delegates to the same temp-file, decode and cache path that doInBackground uses.
		return this.decodeStream(is);
	}

	private Handler handler;
	/**
	 * These defaults apply only when the shorter constructor is used.
	 */
	int reqWidth = ScreenUtils.screenWidth;
	int reqHeight = ScreenUtils.contentHeight; 
	boolean saveResult = false; 
	/**
	 * Volatile because cancel() runs on a different thread from the one that checks this flag in
	 * doInBackground.
	 */
	volatile boolean cancelled = false;

	/**
	 * constructor
	 * @param context
	 * @param handler
	 */
	public AsyncImageLoader(final Context context, final Object handler,
							boolean useCache, int reqWidth, int reqHeight, Boolean saveResult, ResultCallback callback)
	{
		super(context, handler, callback);
		// Any other kind of object is dropped, so no progress messages are sent for it.
		this.handler = handler instanceof Handler ? (Handler) handler : null;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		// saveResult must be non-null, because it is unboxed here.
		this.saveResult = saveResult;
		this.useCache = useCache;
		
	}

	/**
	 * constructor
	 * @param context
	 * @param handler
	 */
	public AsyncImageLoader(final Context context, final Object handler, 
							boolean useCache, Boolean saveResult, ResultCallback callback)
	{
		super(context, handler,callback);
		this.handler = handler instanceof Handler ? (Handler) handler : null;
		this.saveResult = saveResult;

		this.useCache = useCache;
		
	}

	/* (non-Javadoc)
	* @see com.obvanex.appcloud.network.AsyncCallbacks#doInBackground(java.lang.String[])
	*/
	@Override
	protected final Object doInBackground(final String... params)
	{
		final String url= params[0];
		this.setUrl(url);
		if (this.getUrl() == null || this.getUrl().length() == 0 || !this.getUrl().contains("://")
		|| this.getUrl().startsWith("/"))
			return null;

		Bitmap image = null;
		Log.i(this.logTag, "doInBackground, download:" + this.getUrl());
		if (this.httpClient == null)
		{
			// With no HTTP client the result can only come from the cache, and only when useCache
			// is set.
			if (this.useCache)
				image = ImageCache.getInstance(this.getContext()).get(this.getUrl());

			Log.i(this.logTag, "网络连接有问题，返回");
		}
		else
		{
			HttpGet request= null;
			try
			{
				request= new HttpGet(this.getUrl());
			}
			catch (final Exception x)
			{
				Log.i(this.logTag, x.getMessage() + "_url:" + this.getUrl());
				return image;
			}

			if (request == null || this.cancelled)
				return image;

			try
			{
				final HttpResponse httpResp= this.httpClient.execute(request);
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					final InputStream is= httpResp.getEntity().getContent();
					// HttpEntity reports a negative length when it is unknown; decodeStream then
					// skips its percentage updates.
					this.contentLength= (int) httpResp.getEntity().getContentLength();
					if (this.cancelled)
						return image;
				
					image = this.decodeStream(is);
					is.close();
					request.abort();
					this.progress= 1;

				}
				
				
			}
			catch (final ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs on every path after the request was built, so the connection is released
				// even after an exception.
				request.abort();
			}

			// The final 100 is sent only when a bitmap was actually produced.
			if (this.handler != null && image != null)
				this.notifyProgress(100);
		}
		return image;
	}

	/**
	 * 由流解码得Bitmap对象
	 * @param is
	 * @return
	 */
	@SuppressWarnings("resource")
	private synchronized Bitmap decodeStream(final InputStream is)//同步方法，读图片时都是同步的
	{
		File tmpFile= null;
		BufferedOutputStream os= null;
		int count = 0;
		try
		{
			// The temp file name is the cache temp directory followed by the current time in
			// milliseconds.
			tmpFile= new File(CacheDirs.getCacheDir(this.getContext(), CacheDirs.tempDir) + Long.toString(System.currentTimeMillis()));
			os= new BufferedOutputStream(new FileOutputStream(tmpFile), 8192);
			int lastProgress = 0;
			int b;
			while ((b= is.read()) != -1)
			{
				++count;
				++lastProgress;
				os.write(b);
				// lastProgress counts the bytes since the last update, so an update fires every 5%
				// of the body. For example, with 200000 bytes that is every 10000 bytes, and at
				// 100000 bytes the value sent is 0.9 × 50 = 45.
				if (this.handler != null && this.contentLength >= 0 && lastProgress * 100 / this.contentLength>= 5)
				{
					final int progress= (int) (0.9f * (count * 100 / this.contentLength));
					this.notifyProgress(progress);
					lastProgress= 0;
				}
			}
			
			if (this.handler != null)
				this.notifyProgress(90);
		}
		catch (final Exception x)
		{
			x.printStackTrace();
			// A failed copy deletes the partial file, and the null then makes the method return
			// null.
			if (tmpFile != null)
			{
				tmpFile.delete();
				tmpFile= null;
			}
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
					} catch (final IOException x)
					{
					}
			}
		}

		if (tmpFile == null)
		return null;

		Bitmap image = BitmapDecoder.decodeSampled(tmpFile.getPath(), this.reqWidth, this.reqHeight);

		// The uncropped bitmap is cached under the plain URL before any crop.
		if (image != null)
			ImageCache.getInstance(this.getContext()).put(this.getUrl(), image);

		tmpFile.delete();
					
		if (image != null && this.saveResult)
		{
			Bitmap image2= ScreenUtils.centerCrop(image, this.reqWidth, this.reqHeight);
			// The crop gets its own key only when centerCrop returned a different object. Either
			// way the returned image is the crop.
			if (image2 != image)
				ImageCache.getInstance(this.getContext()).put(ImageCache.buildKey(this.getUrl(), this.reqWidth, this.reqHeight), image2);
			image = image2;
			
		}

		return image;
	}
	
	

	/* (non-Javadoc)
	 * @see com.obvanex.appcloud.network.AsyncCallbacks#cancel()
	 */
	@Override
	protected final void cancel()
	{
		super.cancel();
		this.cancelled= true;
	}

	/* (non-Javadoc)
	 * @see com.obvanex.appcloud.network.AsyncCallbacks#isCancelled()
	 */
	@Override
	public final boolean isCancelled()
	{
		// Reports only this class's flag, not any state kept by the superclass.
		return this.cancelled;
	}
	
	boolean useCache;
	/**
	 * Written by doInBackground and read by decodeStream to scale progress.
	 */
	private int contentLength = 0;
	protected int progress = 0;
	String cacheKey = null;
	String logTag = "AsyncImgLoad";
	
	/**
	 * 通知进度
	 * @param p
	 */
	private void notifyProgress(final int p)
	{
		// Every caller checks that handler is non-null before calling here.
		@SuppressWarnings("unchecked")
		final Message message= this.handler.obtainMessage(14, p, 0, this.getRequestKey());
		this.handler.sendMessage(message);
	}
}
