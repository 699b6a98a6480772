/*
 * When run, hands a JSON content array to the given API as a tool panel. If the API is a side menu
 * layout, it does nothing.
 */
package com.obvanex.appcloud.util;

import com.obvanex.appcloud.core.appui.api.ToolPanelAPI;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.SideMenuLayout;

import org.json.JSONArray;

final class ToolbarContentSetter implements Runnable
{

    final LayoutStyle layoutStyle;
    final JsApi api;
    final JSONArray content;

    ToolbarContentSetter(LayoutStyle layoutStyle, JsApi api, JSONArray content)
    {
        this.layoutStyle = layoutStyle;
        this.api = api;
        this.content = content;
    }

    @Override
    public final void run()
    {
        // Callers must pass either a side menu layout or a ToolPanelAPI. Any other type makes the
        // cast below throw ClassCastException.
        if (!((Object) api instanceof SideMenuLayout))
        {
            ((ToolPanelAPI) api).setContent(content);
        }
    }
}
