/*
 * Builds a left-side menu once, from a non-empty attribute object and a non-empty item array, then
 * supports toggling it and querying it. setStyle ignores calls until both inputs are non-empty,
 * and after the first successful load the mInited flag makes it ignore every later call. While no
 * menu exists, the queries report the menu as closed and return -1 for column lookups.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.layout.SideMenuLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuAPI extends BaseApi{

    private static final String TAG = SideMenuAPI.class.getSimpleName();
    private static final String INTERFACE_NAME = "sidemenu";

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    /**
     * 侧边栏菜单
     */
    public SideMenuLayout mSideMenuPanel=null;
    private static boolean isBadgeUpdated = false;
    /**
     * Holds the same activity that is passed to super; showOrHideSidebar posts through this field
     * while setStyle posts through mActivity.
     */
    protected AppcloudActivity mCtx;

    /**
     * 构造函数
     *
     * @param activity
     */
    public SideMenuAPI(AppcloudActivity activity)
    {
        super(activity);
        mCtx = activity;
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Set only by setStyle after a load and never reset in this class, so a new style cannot
     * rebuild the menu for this instance.
     */
    private boolean mInited = false;

    @Override
    public void setStyle(final JSONObject attr, final JSONArray data) {
        // For example, attr {} or data [] leaves mInited false, so a later call with real data
        // still loads. A null for either input is also skipped.
        if(!mInited && attr!= null && attr.length() != 0 && data != null && data.length() !=0)
        {
            if( mSideMenuPanel == null)
            {
                mSideMenuPanel = new SideMenuLayout(mActivity);
                // Creating the panel and adding it to the left region happen on the calling
                // thread; only load is posted.
                mLayout.addViewToRegion(AppLayoutView.leftTag, -1, mSideMenuPanel);
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSideMenuPanel.load(attr, data);
                }
            });
            // The flag is set right after posting, before load has actually run on the UI thread.
            mInited = true;
        }
    }

    /**
     * 打开关闭
     */
    public void showOrHideSidebar(){
        if(mSideMenuPanel!=null){
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSideMenuPanel.toggleMenu();
                }
            });
        }

    }

    /**
     * 侧边栏是否正在展开
     * @return
     */
    public boolean isSlideMenuOut() {
        if(mSideMenuPanel == null)
        {
            return false;
        }
        else
        {
            return mSideMenuPanel.isMenuOpen();
        }
    }

    /**
     *
     * @param columnName 指定名称的column是否存在于sidemenu中
     * @return -1:不存在; 其他:所在index
     */

    public int hasColumn(String columnName) {
        // Before setStyle has built a menu this returns -1 without searching.
        return mSideMenuPanel == null ? -1 : mSideMenuPanel.findIndexByName(columnName);
    }

    public boolean isInited()
    {
        return mInited;
    }


}
