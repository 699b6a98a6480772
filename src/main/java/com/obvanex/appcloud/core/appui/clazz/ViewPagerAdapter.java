/*
 * Pager adapter over a fixed list of prebuilt views. Each page is added to the pager from the list
 * on demand, the view itself serves as the page key, and the view is removed again when the pager
 * drops it. The list is held by reference, not copied, and no state is saved.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public final class ViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views ;

    public ViewPagerAdapter(ArrayList<View> views) {
        this.views = views ;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position)) ;
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public int getCount() {
        return views.size() ;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView(views.get(position)) ;
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null ;
    }

    @Override
    public void startUpdate(View container) {

    }
}
