/*
 * Holds a layout style and a JSON attribute object, and passes the attributes to the ads view
 * reached through the style's activity API manager only when run() executes.
 */
package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class AdsViewAttributeSetter implements Runnable
{

    final LayoutStyle layoutStyle;
    final JSONObject attributes;

    AdsViewAttributeSetter(LayoutStyle layoutStyle, JSONObject attributes)
    {
        this.layoutStyle = layoutStyle;
        this.attributes = attributes;
    }

    @Override
    public final void run()
    {
        layoutStyle.activity.apiManager.adView.setAttribute(attributes);
    }
}
