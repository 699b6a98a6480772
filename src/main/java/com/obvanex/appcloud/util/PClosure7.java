package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class PClosure7 implements Runnable
{

    final LayoutStyle layoutStyle;
    final JSONObject style;

    PClosure7(LayoutStyle layoutstyle, JSONObject jsonobject)
    {
        layoutStyle = layoutstyle;
        style = jsonobject;
    }

    @Override
    public final void run()
    {
        layoutStyle.viewManager.ui.setBackground(style.toString());
    }
}
