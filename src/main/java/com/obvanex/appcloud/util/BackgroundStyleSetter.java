/*
 * Sets the view manager UI background when run(). The style JSON is serialized to a string at run
 * time, not at construction.
 */
package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class BackgroundStyleSetter implements Runnable
{

    final LayoutStyle layoutStyle;
    final JSONObject style;

    BackgroundStyleSetter(LayoutStyle layoutStyle, JSONObject style)
    {
        this.layoutStyle = layoutStyle;
        this.style = style;
    }

    @Override
    public final void run()
    {
        layoutStyle.viewManager.ui.setBackground(style.toString());
    }
}
