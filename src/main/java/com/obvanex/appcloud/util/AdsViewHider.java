/*
 * Holds a layout style and hides the ads view reached through its activity API manager only when
 * run() is invoked.
 */
package com.obvanex.appcloud.util;

final class AdsViewHider implements Runnable
{

    final LayoutStyle layoutStyle;

    AdsViewHider(LayoutStyle layoutStyle)
    {
        this.layoutStyle = layoutStyle;
    }

    @Override
    public final void run()
    {
        layoutStyle.activity.apiManager.adView.hideAdsView();
    }
}
