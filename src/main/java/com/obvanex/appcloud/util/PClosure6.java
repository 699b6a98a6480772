package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class PClosure6 implements Runnable
{

    final LayoutStyle layoutStyle;
    final JSONObject attributes;

    PClosure6(LayoutStyle layoutstyle, JSONObject jsonobject)
    {
        layoutStyle = layoutstyle;
        attributes = jsonobject;
    }

    @Override
    public final void run()
    {
        layoutStyle.activity.apiManager.comment.setAttribute(attributes);
    }
}
