package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class PClosure3 implements Runnable
{

    final LayoutStyle layoutStyle;
    final JSONObject attributes;

    PClosure3(LayoutStyle layoutstyle, JSONObject jsonobject)
    {
        layoutStyle = layoutstyle;
        attributes = jsonobject;
    }

    @Override
    public final void run()
    {
        layoutStyle.activity.apiManager.adView.setAttribute(attributes);
    }
}
