/*
 * Reads a whole InputStream into a String as an AsyncCallbacks task, in 1024-character chunks
 * using the platform default charset. The second constructor starts the task as soon as it is
 * built.
 */
package com.obvanex.appcloud.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 网络异步任务，在网络线程中从InputStream中读取并返回String对象
 * 
 */
public final class StreamToStringTask extends AsyncCallbacks
{

	/**
	 * constructor
	 * @param context
	 */
	public StreamToStringTask(final Context context, ResultCallback callback)
	{
		super(context, null, callback);
	}
	
	public StreamToStringTask(final Context context, ResultCallback callback,byte b)
	{
		super(context, null, callback);
		
		// The byte argument only selects this overload. Its value is ignored, and the task is
		// executed at once with no arguments.
		this.execute();
	}
			

	/* (non-Javadoc)
	 * @see com.obvanex.appcloud.network.AsyncCallbacks#decode(java.io.InputStream)
	 */
	@Override
	protected final Object decode(final InputStream is)
	{
		final StringBuilder sb= new StringBuilder();
		final BufferedReader br= new BufferedReader(new InputStreamReader(is));
		final char[] buffer= new char[1024];
		int r;
		try
		{
			while ((r= br.read(buffer)) > 0)
				sb.append(buffer, 0, r);
		}
		catch (IOException e)
		{
			// An IOException partway through still returns the text read so far.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
