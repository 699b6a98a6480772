package com.obvanex.appcloud.util;

import com.obvanex.appcloud.core.appui.api.Audio_API;

import org.json.JSONArray;
import org.json.JSONObject;

final class PClosure9 implements Runnable
{

    final LayoutStyle layoutStyle;
    final Audio_API audioApi;
    final JSONObject style;
    final JSONObject playlistObject;

    PClosure9(LayoutStyle layoutstyle, Audio_API audio_api, JSONObject jsonobject, JSONObject jsonobject1)
    {
        layoutStyle = layoutstyle;
        audioApi = audio_api;
        style = jsonobject;
        playlistObject = jsonobject1;
    }

    @Override
    public final void run()
    {
        audioApi.setStyle(style);
        // 播放列表为空时才自动填充
        if (null != playlistObject && audioApi.getPlaylistSize() <= 0)
        {
            JSONArray jsonarray = JsonUtil.getJSONArray(playlistObject, LayoutStyle.attributesKey, null);
            audioApi.setPlaylistAuto(jsonarray);
        }
    }
}
