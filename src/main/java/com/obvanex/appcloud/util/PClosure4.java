package com.obvanex.appcloud.util;

final class PClosure4 implements Runnable
{

    final LayoutStyle layoutStyle;

    PClosure4(LayoutStyle layoutstyle)
    {
        layoutStyle = layoutstyle;
    }

    @Override
    public final void run()
    {
        layoutStyle.activity.apiManager.adView.hideAdsView();
    }
}
