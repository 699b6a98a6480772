/*
 * Holds one song list in a static field, loaded from a cache file when the singleton is built. A
 * static active flag decides whether that list is exposed as the active list or as the inactive,
 * queued list; the other view is always a new empty list. addEntry puts songs at the front and may
 * switch modes, removeSongs deletes entries matched by songId and category, and clearList empties
 * a view. savePlaylist writes a list back to the same cache file, while savePosition and
 * loadPosition keep the play index in local preferences, clamped to the active list on load. The
 * field getters fall back to the first stored song when passed null.
 */
package com.obvanex.appcloud.multimedia;

import android.util.Log;

import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放列表管理器
 */
public final class PlayListManager {
    /** 
     * 播放列表是否激活
     * <li>true. 活动列表有内容，非活动列表无内容
     * <li>false. 活动列表无内容，非活动列表有内容
     */
    public static boolean active = false;
    
    /** 单例对象 */
    private static PlayListManager instance = new PlayListManager();
    /** 播放列表 */
    private static List<SongItem> items;
    
    /**
     * 私有构造器，从缓存文件读取播放列表
     */
    private PlayListManager() {
        // The cached object is cast without a check, and a null result becomes an empty list.
        items = (List<SongItem>) FileUtil.readObjectFromFile(CacheDirs.getCacheDir(AppConfig.activity, CacheDirs.playerDir), "playlist");
        if (items == null) {
            items = new ArrayList<SongItem>();
        }
        // Only a non-empty cache switches active on; this constructor never sets the static flag
        // back to false.
        if (items.size() > 0) {
            active = true;
        } else {
            items = new ArrayList<SongItem>();
        }
    }

    /**
     * 获取单例
     * 
     * @return 单例对象
     */
    public static PlayListManager getInstance() {
        if (instance == null) {
            instance = new PlayListManager();
        }
        return instance;
    }

    /**
     * 添加真正的列表项
     */
    public final SongItem addSong(String subtitle, String title, String albumId, String songId, String image,
            String mimeType, String category, String url, String lrc, String pushTime, String style, String songSize,
            String songQuality, boolean playNext) {

        // Packs the fields into a new SongItem and lets addEntry decide where it goes and whether
        // it is kept.
        return addEntry(new SongItem(subtitle, title, albumId, songId, image, mimeType, category, url, lrc, pushTime,
                style, songSize, songQuality), playNext);
    }

    /**
     * 添加歌曲到播放列表
     * 
     * @param newItem
     *            要添加的歌曲
     * @param playNextNow
     *            true 立刻播放加入的歌曲。false 加入的歌曲进入候播列表
     * @return 加入的歌曲，未加入时为null
     */
    public final synchronized SongItem addEntry(SongItem newItem, boolean playNextNow) {
        // Example: with active false and [A, B] queued, adding C to play now clears the queue,
        // leaving [C] with active true. With active true and [A, C, B], C moves to the front,
        // giving [C, A, B]. contains and remove match entries by SongItem.equals.
        if (playNextNow) {
            if (active == false) { // 当前活动列表无内容，非活动列表有内容，清空非活动列表
                items.clear();
            } else { // 当前活动列表有内容，非活动列表无内容。直接添加
                // 列表中已有添加歌曲，先删除原位置的
                if (items.contains(newItem)) {
                    items.remove(newItem);
                }
            }
            // 将添加歌曲放置在首位，并将列表激活
            items.add(0, newItem);
            active = true;
        } else {
            // If a list is already active and the song is not to play now, it is not stored and
            // null is returned. Otherwise it moves to the front of the queued list and active
            // stays false.
            if (active == true) {
                newItem = null;
            } else {
                if (items.contains(newItem)) {
                    items.remove(newItem);
                }
                // 将添加歌曲放置在首位
                items.add(0, newItem);
            }
        }
        return newItem;
    }

    /**
     * 根据活动状态，选择返回活动列表或非活动列表
     * @param isActive 活动状态
     * @return 对应的列表
     */
    private List<SongItem> selectList(final boolean isActive) {
        return isActive ? getActiveList() : getInactiveList();
    }

    /**
     * 获取当前缓存列表
     */
    public static List<SongItem> getPlaylist() {
        return items;
    }
    /**
     * 获取播放列表
     * 
     * @return 当前启用的列表
     */
    public final synchronized List<SongItem> getActiveList() {
        // The empty list returned in the other mode is new on each call, so adding to it or
        // clearing it leaves the stored items untouched.
        return active ? items : new ArrayList<SongItem>();
    }

    /**
     * 获取候播列表。用户放歌时，即将播放的列表，选择播放时，该播放列表会启用
     * 
     * @return 当前非启用的列表
     */
    private synchronized List<SongItem> getInactiveList() {
        return !active ? items : new ArrayList<SongItem>();
    }

    /**
     * 保存播放列表的当前播放位置
     * 
     * @param pos
     *            播放位置
     */
    public final void savePosition(int pos) {
    	//更新播放列表
    	savePlaylist(this.getActiveList());
        // Writes the active view first; while active is false that view is empty, so an empty list
        // is written to the cache file.
        AppConfig.activity.apiManager.localPreference.putInt("play_pos", pos);
        Log.i("PlayListManager", "save index:" + pos);
    }

    /**
     * 读取播放列表的当前播放位置
     * 
     * @return 播放位置，列表为空时为-1
     */
    public final int loadPosition() {
        // Example: a stored 5 with 3 active songs gives 0. With no active songs, any stored value
        // of 0 or more gives -1. The default 0 is used when nothing was stored.
        int index = AppConfig.activity.apiManager.localPreference.getInt("play_pos", 0);
        // 防止删除最后一首歌曲后，播放位置指向不可预测的位置
        if (index >= this.getActiveList().size()) {
            index = this.getActiveList().size() > 0 ? 0 : -1;
        }
        Log.i("PlayListManager", "get index:" + index);
        return index;
    }

    /**
     * 保存播放列表，一般在内容有修改时需要立刻调用保存
     * @param songs 要保存的列表
     */
    public static void savePlaylist(List<SongItem> songs) {
        FileUtil.writeObjectToFile(songs, CacheDirs.getCacheDir(AppConfig.activity, CacheDirs.playerDir), "playlist");
    }

    /**
     * For each JSON object, removes the first entry of the chosen view whose songId and category
     * both match; objects lacking either key remove nothing. This method does not call
     * savePlaylist.
     */
    public static void removeSongs(final JSONArray jarr, boolean removeActiveList) {
        if (jarr == null) {
            return;
        }
        for (int i=0;i<jarr.length();i++) {
            JSONObject json = JsonUtil.getJSONObjectAt(jarr, i);
            if (json == null) {
                continue;
            }
            PlayListManager pls = PlayListManager.getInstance();
            
            String songId = JsonUtil.getString(json, "songId", null);
            String category = JsonUtil.getString(json, "category", null);
            
            int index = -1;
            if (null != songId && null != category) {
                // The size is taken once before the loop, and the loop stops at the first match,
                // so only one entry is removed per JSON object.
                for (int j=0, size_l=pls.selectList(removeActiveList).size(); j<size_l; ++j) {
                    final SongItem si = pls.selectList(removeActiveList).get(j);
                    if (songId.equals(si.songId) && category.equals(si.category)) {
                        index = j;
                        break;
                    }
                }
            }
            if (index >= 0) {
                pls.selectList(removeActiveList).remove(index);
            }
            // If the chosen view is empty afterwards, active becomes !removeActiveList, so
            // emptying the active list turns active off. The unselected view is always empty, so
            // when the chosen view is not the current one this leaves active unchanged.
            if (pls.selectList(removeActiveList).size() <= 0) {
                active = !removeActiveList;
            }
        }
    }

    /**
     * 清空播放列表
     */
    public final void clearList(boolean isActive) {
        // Clearing the view that is not current only empties a throwaway list; the stored items
        // change only when isActive matches active.
        if (isActive) {
            this.getActiveList().clear();
            active = false;
        } else {
            this.getInactiveList().clear();
        }
        // Saves the whole backing list, whichever mode it is in.
        savePlaylist(items);
    }

    /**
     * 获取音乐标题
     * 
     * @param songItem
     *            当前歌曲
     * @return 音乐名
     */
    public static String getTitle(SongItem songItem) {
        // With a null argument the first stored song is used, and while active is false that song
        // comes from the queued list; an empty list gives "". The getters below follow the same
        // rule.
        if (songItem == null) {
            List<SongItem> songs = items;
            return songs.size() > 0 ? songs.get(0).title : "";
        } else {
            return songItem.title;
        }
    }

    /**
     * 获取副标题
     * 
     * @param songItem
     *            当前曲目
     * @return 副标题
     */
    public static String getSubtitle(SongItem songItem) {
        if (songItem == null) {
            List<SongItem> songs = items;
            return songs.size() > 0 ? songs.get(0).subtitle : "";
        } else {
            return songItem.subtitle;
        }
    }

    /**
     * 获取歌词内容
     * 
     * @param songItem
     *            当前歌曲
     * @return 歌词内容
     */
    public static String getLyricText(SongItem songItem) {
        if (songItem == null) {
            List<SongItem> songs = items;
            return songs.size() > 0 ? songs.get(0).lyric : "";
        } else {
            return songItem.lyric;
        }
    }

    /**
     * 获取专辑图片地址
     * 
     * @param songItem
     *            当前曲目
     * @return 专辑图片地址
     */
    public static String getImageUrl(SongItem songItem) {
        if (songItem == null) {
            List<SongItem> songs = items;
            return songs.size() > 0 ? songs.get(0).imageUrl : "";
        } else {
            return songItem.imageUrl;
        }
    }

    /**
     * 获取音乐地址
     * 
     * @param songItem
     *            当前歌曲
     * @return 音乐地址
     */
    public static String getPath(SongItem songItem) {
        if (songItem == null) {
            List<SongItem> songs = items;
            return songs.size() > 0 ? songs.get(0).url : "";
        } else {
            return songItem.url;
        }
    }
}
