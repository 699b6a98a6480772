/*
 * Describes a playlist track that can travel in a Parcel, sort by its sort key and report download
 * progress of its local file. The file sits in the cache's download/video directory and is named
 * from artist and title plus the local path suffix. refreshFileState compares that file's length
 * with the expected size to set the state, and deleteFile removes the file.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;
import java.util.Comparator;

public class PlayListItem implements Parcelable,PlayableItem, Comparable {
    
    private String artist;
    private String title;
    private String album;
    private String fileName;
    private String url;
    private int flags = 0;
    private String sortKey;//排序用的键值
    
    public int compareTo(Object another) {
		// Natural order is by sort key, and the argument must be a PlayListItem.
		return compareBySortKey((PlayListItem)another);
	}

     
    public PlayListItem(){
     
    }
    
    /**
     * Read order must match writeToParcel exactly: artist, title, album, fileName, flags, url,
     * sortKey. State, local path and sizes are not parcelled, so a copy starts with state 1, zero
     * sizes and no local path.
     */
    public PlayListItem(Parcel in){
    	this.artist = in.readString();
    	this.title = in.readString();
    	this.album = in.readString();
    	this.fileName = in.readString();
    	this.flags = in.readInt();
    	this.url = in.readString();
    	this.sortKey = in.readString();
    }

	public int describeContents() {
		return 0;// Returns a bitmask indicating the set of special object types marshaled by the Parcelable object instance.
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.artist);
		dest.writeString(this.title);
		dest.writeString(this.album);
		dest.writeString(this.fileName);
		dest.writeInt(this.flags);
		dest.writeString(this.url);
		dest.writeString(this.sortKey);
	}
	
	public static final Parcelable.Creator<PlayListItem> CREATOR = new Parcelable.Creator<PlayListItem>(){
		
		public PlayListItem createFromParcel(Parcel source){
			
			return new PlayListItem(source);// 通过Parcel来构建Java Bean
		}

		public PlayListItem[] newArray(int size) {
			return new PlayListItem[size];
		}
		
	};
	
	/**
	 * 下载状态：0 已完成，1 未开始或未完成
	 */
	public int state = 1;
	private String localPath;
	// ---------------- implementing PlayableItem START-------------
	public long fileSize;//本地文件大小
	public long expectedSize; //文件完整大小
	
	public long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getExpectedSize() {
		return this.expectedSize;
	}

	public void setExpectedSize(long fileSize) {
		this.expectedSize = fileSize;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getArtist() {
		return this.artist;
	}
	
	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getSafeFileName() {
		// Every listed character becomes '-', so artist "A B" with title "x/y" gives "A-B-x-y".
		String safeName = this.artist + "-" + this.title;
		char[] reservedChars = new char[]{'?', ' ','/','\\',':','*','\'','<','>','|','"',' ',' '};
		for(int i = 0; i < reservedChars.length; i++)
			safeName = safeName.replace(reservedChars[i], '-');
		return safeName;
	}
	public String getThumbPath(Context ctx) {
		return null;
	}	
	
	public String getFilePath(Context ctx) { //根据状况，获取不同的文件路径
		if(localPath!=null){
			// localPath is appended straight after the safe name as a suffix, so artist "A", title
			// "B" and localPath ".mp3" give <download/video cache dir>/A-B.mp3.
			return CacheDirs.getCacheDir(ctx, CacheDirs.downloadDir + File.separator + CacheDirs.videoDir)
					+ File.separator + getSafeFileName() + localPath;
		} else {
			return null;
		}
	}
	/**
	 * 
	 *<p><b>方法作用</b>：检查文件，委托使用者注意下载情况,检查完文件之后,同时需要检查文件下载状态以及大小信息</p>
	 * @param ctx
	 */
	public void refreshFileState(Context ctx) {
		String filePath = getFilePath(ctx);
		// Without a local path the item counts as not downloaded, with zero sizes.
		if(filePath==null){
			this.fileSize = 0;
			this.expectedSize = 0;
			this.state = 1;
		} else {
			File f = new File(filePath);
			// A known expected size is required: with expectedSize 5000, a 3000-byte file keeps
			// state 1 and sets fileSize 3000, while a 5000-byte file gives state 0.
			if(f.exists() && this.expectedSize!=0){
				this.fileSize = f.length();
				if(f.length() == this.expectedSize){
					this.state = 0;
				} else {
					this.state = 1;
				}
			} else {
				// A missing file or an unknown expected size resets both sizes and marks the item
				// not downloaded.
				this.fileSize = 0;
				this.expectedSize = 0;
				this.state = 1;
			}
		}
	}


	public void deleteFile(Context ctx) {
		String filePath = getFilePath(ctx);
		if(filePath!=null){
			File f = new File(filePath);
			// The result of delete is ignored, and nothing happens when there is no local path.
			f.delete();
		}
	}

	// ---------------- implementing PlayableItem END-------------

	public static Comparator<PlayListItem> SORT_KEY_COMPARATOR = new Comparator<PlayListItem>() {
		// Same order as compareTo, for sorting lists explicitly.
		public int compare(PlayListItem item, PlayListItem another) {
			return item.compareBySortKey(another);
		}
	};
	public int compareBySortKey(PlayListItem another) {
		// The receiver's sortKey must be non-null.
		return this.sortKey.compareTo(another.sortKey);
	}

	@Override
	public boolean equals(Object o) {
		PlayListItem item = (PlayListItem) o;
		if(item!=null){
			Log.i("uuuu", "mSong--- : " + this.title + "  " + item.title);
			// Equality ignores case and uses only title and sort key, so differences in artist,
			// album or URL do not matter.
			return this.title.equalsIgnoreCase(item.title)
				&& this.sortKey.equalsIgnoreCase(item.sortKey);
		}else{
			return false;
		}	
		
	}

	/**
	 * Reads the same field as getTitle.
	 */
	public final String getTrackTitle() {
		return title;
	}

	public final void setTrackTitle(String title) {
		this.title = title;
	}

	public final String getAlbum() {
		return album;
	}

	public final void setAlbum(String album) {
		this.album = album;
	}

	public final String getFileName() {
		return fileName;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final void setUrl(String url) {
		this.url = url;
	}


	public final void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	public final String getSortKey() {
		return sortKey;
	}
	
	public final void setArtist(String artist) {
		this.artist = artist;
	}
	


}
