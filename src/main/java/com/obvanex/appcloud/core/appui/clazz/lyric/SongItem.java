/*
 * One playlist song built from the song JSON fields, with its size and download state. The
 * download path is the music download cache directory plus a file name built from artist and
 * title, followed by localPath. refreshFileState and isDownloaded compare that file's length with
 * expectedSize. equals and hashCode identify a song by songId and category, or by url when neither
 * side has a songId.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;

import com.obvanex.appcloud.core.appui.beans.PlayableItem;
import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;

/**
 * 播放列表中的一首歌曲（可播放、可缓存、可下载）
 */
public class SongItem implements PlayableItem {

	private static final long serialVersionUID = 1L;

	public String title;// 歌曲名
	public String subtitle;// 歌手
	public String url;// 歌曲地址
	public String songId;
	public String category;
	public String lyric;// 歌词地址
	public String imageUrl;// 专辑图片地址
	public String urlPrefix;
	public String param;
	public String nodeHome;

	/**
	 * 下载状态：0 已完成，1 未开始或未完成
	 */
	public int state = 1;
	private String localPath;
	public long fileSize;// 本地文件大小
	public long expectedSize;// 文件完整大小

	/**
	 * 参数顺序与歌曲json的键一致：singer, name, url, songId, category, target, lyricUrl, imageUrl, url_prefix, param,
	 * nodehome, nodesonglrc, nodereview。target、nodesonglrc、nodereview 播放器不使用。
	 */
	public SongItem(String singer, String name, String url, String songId, String category, String target,
			String lyricUrl, String imageUrl, String urlPrefix, String param, String nodeHome, String nodeSongLrc,
			String nodeReview) {
		this.subtitle = singer;
		this.title = name;
		this.url = url;
		this.songId = songId;
		this.category = category;
		this.lyric = lyricUrl;
		this.imageUrl = imageUrl;
		this.urlPrefix = urlPrefix;
		this.param = param;
		this.nodeHome = nodeHome;
	}

	/**
	 * 播放页中显示的歌曲页面地址：前缀 + 歌曲首页节点 + 参数
	 */
	public String getPlayUrl() {
		if (urlPrefix == null || nodeHome == null) {
			return null;
		}
		// For example prefix "p/", node "home" and param "id=3" give "p/home?id=3"; a null or
		// empty param gives "p/home".
		return urlPrefix + nodeHome + (param == null || param.length() == 0 ? "" : "?" + param);
	}

	/**
	 * 已下载到本地（下载目录中的文件完整）
	 */
	public boolean isDownloaded(Context ctx) {
		String filePath = getFilePath(ctx);
		if (filePath == null) {
			return false;
		}
		File f = new File(filePath);
		// A zero or unknown expectedSize always counts as not downloaded, even if the file exists.
		return expectedSize > 0 && f.exists() && f.length() == expectedSize;
	}

	// ---------------- implementing PlayableItem START-------------
	public long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getExpectedSize() {
		return this.expectedSize;
	}

	public void setExpectedSize(long expectedSize) {
		this.expectedSize = expectedSize;
	}

	public String getTitle() {
		return this.title;
	}

	public String getArtist() {
		return this.subtitle;
	}

	public String getFileName() {
		// Returns the song address, not a local file name.
		return this.url;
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
		String safeName = this.subtitle + "-" + this.title;
		// Each listed character, including the quote and path characters, becomes '-'. For example
		// artist "A B" and title "C/D" give "A-B-C-D".
		char[] reservedChars = new char[]{'?', ' ','/','\\',':','*','\'','<','>','|','"',' ',' '};
		for(int i = 0; i < reservedChars.length; i++)
			safeName = safeName.replace(reservedChars[i], '-');
		return safeName;
	}

	/**
	 * 播放时的缓存文件（ItemLoadTask 写入）
	 */
	public String getThumbPath(Context ctx) {
		return CacheDirs.getCacheDir(ctx, CacheDirs.tempMusicDir) + File.separator + getSafeFileName()
				+ (localPath == null ? "" : localPath);
	}

	public String getFilePath(Context ctx) { // 下载后的文件
		// Without localPath there is no download path, so isDownloaded, refreshFileState and
		// deleteFile treat the song as not downloaded.
		if (localPath != null) {
			return CacheDirs.getCacheDir(ctx, CacheDirs.downloadDir + File.separator + CacheDirs.musicDir)
					+ File.separator + getSafeFileName() + localPath;
		} else {
			return null;
		}
	}

	/**
	 * 检查下载文件，更新下载状态以及大小信息
	 */
	public void refreshFileState(Context ctx) {
		String filePath = getFilePath(ctx);
		File f = filePath == null ? null : new File(filePath);
		// For example expectedSize 5000 and a 3000-byte file give fileSize 3000 and state 1. A
		// missing file or an expectedSize of 0 resets both sizes to 0.
		if (f != null && f.exists() && this.expectedSize != 0) {
			this.fileSize = f.length();
			this.state = f.length() == this.expectedSize ? 0 : 1;
		} else {
			this.fileSize = 0;
			this.expectedSize = 0;
			this.state = 1;
		}
	}

	public void deleteFile(Context ctx) {
		String filePath = getFilePath(ctx);
		if (filePath != null) {
			// The boolean result of delete() is ignored, and the sizes and state are not reset
			// here.
			new File(filePath).delete();
		}
	}
	// ---------------- implementing PlayableItem END-------------

	/**
	 * 同一首歌：songId 与 category 相同；没有 songId 时按歌曲地址比较
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SongItem)) {
			return false;
		}
		SongItem item = (SongItem) o;
		// The url is compared only when both songIds are null; one null and one set is never
		// equal.
		if (songId == null && item.songId == null) {
			return url != null && url.equals(item.url);
		}
		return songId != null && songId.equals(item.songId)
				&& (category == null ? item.category == null : category.equals(item.category));
	}

	@Override
	public int hashCode() {
		// Uses the same key as equals, so equal songs hash alike: songId when present, otherwise
		// url.
		String key = songId != null ? songId : url;
		return key == null ? 0 : key.hashCode();
	}
}
