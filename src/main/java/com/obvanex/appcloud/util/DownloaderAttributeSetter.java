/*
 * Holds a layout style and a JSON attribute object, and passes the attributes to the download
 * component of the activity's API manager only when run() executes.
 */
package com.obvanex.appcloud.util;

import org.json.JSONObject;

final class DownloaderAttributeSetter implements Runnable {

    final LayoutStyle layoutStyle;
    final JSONObject attributes;

    DownloaderAttributeSetter(LayoutStyle layoutStyle, JSONObject attributes) {
        this.layoutStyle = layoutStyle;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        layoutStyle.activity.apiManager.download.setAttribute(attributes);
    }
}
