/*
 * When run, applies a style to the given audio API. It then fills the playlist from the array
 * under the layout attributes key, but only if a playlist object was supplied and the player's
 * playlist is currently empty.
 */
package com.obvanex.appcloud.util;

import com.obvanex.appcloud.core.appui.api.Audio_API;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioStyleSetter implements Runnable
{

    final LayoutStyle layoutStyle;
    final Audio_API audioApi;
    final JSONObject style;
    final JSONObject playlistObject;

    AudioStyleSetter(LayoutStyle layoutStyle, Audio_API audioApi, JSONObject style, JSONObject playlistObject)
    {
        this.layoutStyle = layoutStyle;
        this.audioApi = audioApi;
        this.style = style;
        this.playlistObject = playlistObject;
    }

    @Override
    public final void run()
    {
        audioApi.setStyle(style);
        // 播放列表为空时才自动填充
        if (null != playlistObject && audioApi.getPlaylistSize() <= 0)
        {
            // A missing or non-array entry yields null, which is still passed to setPlaylistAuto.
            JSONArray playlist = JsonUtil.getJSONArray(playlistObject, LayoutStyle.attributesKey, null);
            audioApi.setPlaylistAuto(playlist);
        }
    }
}
