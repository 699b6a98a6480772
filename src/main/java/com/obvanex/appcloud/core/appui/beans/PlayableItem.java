/*
 * Contract for a media item: title, artist and file name, local and expected byte sizes, an
 * integer state, a local path, the safe-name, file and thumbnail paths (the latter two derived
 * from a Context), plus deletion of the file.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.content.Context;

import java.io.Serializable;

public interface PlayableItem extends Serializable {
	public long getFileSize();
	public void setFileSize(long fileSize);
	
	public long getExpectedSize();
	public void setExpectedSize(long expectedSize);
	
	public String getTitle();
	public String getArtist();
	public String getFileName();
	
	public int getState();
	public void setState(int state);
	
	public void setLocalPath(String localPath);
	public String getLocalPath();
	
	public String getSafeFileName();
	public String getThumbPath(Context ctx);
	public String getFilePath(Context ctx);	
	
	public void deleteFile(Context ctx);	
}
