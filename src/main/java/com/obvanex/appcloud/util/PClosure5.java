package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class PClosure5 implements Runnable {

    final LayoutStyle layoutStyle;
    final JSONObject attributes;

    PClosure5(LayoutStyle layoutstyle, JSONObject jsonobject) {
        layoutStyle = layoutstyle;
        attributes = jsonobject;
    }

    @Override
    public final void run() {
        layoutStyle.activity.apiManager.download.setAttribute(attributes);
    }
}
