/*
 * Applies a style to the given gallery API when run() executes. The JSON is serialized with
 * toString at that moment, so edits made to it before run are included.
 */
package com.obvanex.appcloud.util;

import com.obvanex.appcloud.core.appui.api.Gallery_API;

import org.json.JSONObject;

final class GalleryStyleSetter implements Runnable
{

    final LayoutStyle layoutStyle;
    final Gallery_API galleryApi;
    final JSONObject style;

    GalleryStyleSetter(LayoutStyle layoutStyle, Gallery_API galleryApi, JSONObject style)
    {
        this.layoutStyle = layoutStyle;
        this.galleryApi = galleryApi;
        this.style = style;
    }

    @Override
    public final void run()
    {
        galleryApi.setStyle(style.toString());
    }
}
