package com.obvanex.appcloud.util;

import com.obvanex.appcloud.core.appui.api.Gallery_API;

import org.json.JSONObject;

final class PClosure8 implements Runnable
{

    final LayoutStyle layoutStyle;
    final Gallery_API galleryApi;
    final JSONObject style;

    PClosure8(LayoutStyle layoutstyle, Gallery_API gallery_api, JSONObject jsonobject)
    {
        layoutStyle = layoutstyle;
        galleryApi = gallery_api;
        style = jsonobject;
    }

    @Override
    public final void run()
    {
        galleryApi.setStyle(style.toString());
    }
}
