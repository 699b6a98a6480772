package com.obvanex.appcloud.util;

import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.SideMenuLayout;

import org.json.JSONArray;

final class PClosure2 implements Runnable
{

    final LayoutStyle layoutStyle;
    final JsApi api;
    final JSONArray content;

    PClosure2(LayoutStyle layoutstyle, JsApi jsapi, JSONArray jsonarray)
    {
        layoutStyle = layoutstyle;
        api = jsapi;
        content = jsonarray;
    }

    @Override
    public final void run()
    {
        if (!((Object) api instanceof SideMenuLayout))
        {
            ToolPanelAPI toolpanelapi = (ToolPanelAPI)api;
            toolpanelapi.setContent(content);
        }
    }
}
