/*
 * Hosts a set of pull-to-refresh web pages, shows one at a time, and keeps them in a map by URL so
 * a page can be shown again without reloading. openPage builds and loads a page at once.
 * loadInNewPage, refreshUrl and switchPage first ask the activity's nodeProcessor to load the node
 * for the URL and do their work in its completion callback. createPage is the common step: it
 * records currentUrl, makes currentView the layout's only child and stores it in the map. The
 * constructor links activity pause, resume and destroy events to the activity's apiManager and to
 * the page's onDisappear and onAppear JavaScript functions.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;
import com.obvanex.appcloud.core.event.ActivityLifecycle;
import com.obvanex.appcloud.core.event.DeferredTasks;
import com.obvanex.appcloud.core.event.JsBridge;
import com.obvanex.appcloud.core.event.LoadTracker;
import com.obvanex.appcloud.core.event.NetworkMonitor;
import com.obvanex.appcloud.core.event.PauseDispatcher;
import com.obvanex.appcloud.core.event.ResumeDispatcher;
import com.obvanex.appcloud.core.layout.cache.WebviewCacheNotifier;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.NodeProcessor;
import com.obvanex.appcloud.util.ResVersionCache;
import com.obvanex.appcloud.util.UrlUtils;

import java.util.HashMap;
import java.util.Set;

public final class WebContainerLayout extends LinearLayout {


	/**
	 * Pages keyed by the exact URL string given to createPage; switchPage looks them up with
	 * UrlUtils.isSameUrl instead. Pages stay here after they are swapped out.
	 */
	private HashMap<String,PullToRefreshWebView> views = new HashMap<String, PullToRefreshWebView>();

    AppcloudActivity context;


    public WebContainerLayout(Context context) {
        super(context);
        this.context = (AppcloudActivity) context;
        setOrientation(LinearLayout.VERTICAL);

        // networkMonitor and the other final fields are declared below, but as instance
        // initializers they are set before this constructor body runs, so they are not null here.
        networkMonitor.setNoNetCallback(new NetworkMonitor.NoNetCallback () {
            @Override
            public final void onNoNet() {
                Toast.makeText(WebContainerLayout.this.context, R.string.no_net, Toast.LENGTH_LONG).show();
            }
        });

        activityLifecycle.addCallback(new ActivityLifecycle.ActivityLifecycleCallback () {
            @Override
            public final void onDestroy(AppcloudActivity ac) {
                WebContainerLayout.this.context.apiManager.dispatchDestroy(ac);

                // apiManager gets every destroy event. The cache notifier is stopped, the temp
                // cache cleared and the resource version cache saved only when the destroyed
                // activity is AppMain.
                if (ac instanceof AppMain) {
                	WebviewCacheNotifier.getInstance().stop();
                    CacheDirs.clearTempCache(WebContainerLayout.this.context);
                	ResVersionCache.getInstance().save();
                }
            }
        });

        pauseDispatcher.addCallback(new PauseDispatcher.PauseCallback () {
            @Override
            public final void onPause(AppcloudActivity ac) {
                WebContainerLayout.this.context.apiManager.dispatchPause(ac);
            }
        });

        resumeDispatcher.addCallback(new ResumeDispatcher.ResumeCallback () {
            @Override
            public final void onResume(AppcloudActivity ac) {
                WebContainerLayout.this.context.apiManager.dispatchResume(ac);
            }
        });

        // A second pause callback tells the shown page it is hidden; runScript does nothing while
        // no page exists.
        pauseDispatcher.addCallback(new PauseDispatcher.PauseCallback () {
            @Override
            public final void onPause(AppcloudActivity appcloudActivity) {
                runScript("javascript:onDisappear()");
            }
        });

        // Counterpart of the pause callback above, calling the page's onAppear function.
        resumeDispatcher.addCallback(new ResumeDispatcher.ResumeCallback () {
            @Override
            public final void onResume(AppcloudActivity appcloudActivity) {
                runScript("javascript:onAppear()");
            }
        });
    }


    public BaseLayout.StringCallback listener;
    public String currentUrl;
    public PullToRefreshWebView currentView;
    /**
     * URL from showUrl waiting for the next page. createPage passes it to the new view's
     * constructor and then clears it, so it is used once.
     */
    String pendingUrl;
    public final NetworkMonitor networkMonitor = new NetworkMonitor();
    public final LoadTracker pageLoadTracker = new LoadTracker();
    public final ActivityLifecycle activityLifecycle = new ActivityLifecycle();
    public final PauseDispatcher pauseDispatcher = new PauseDispatcher();
    public final ResumeDispatcher resumeDispatcher = new ResumeDispatcher();
    public final JsBridge loadQueue = new JsBridge();
    public final DeferredTasks deferredTasks = new DeferredTasks();


    /**
     * Detaches the shown page but leaves currentView, currentUrl and the map unchanged. Returns
     * that page, or null if there is none, so the caller can reattach it.
     */
    public final PullToRefreshWebView removeCurrentView()
    {
    	if(null!=currentView)
    	{
    		removeView(currentView);
    	}
    	return currentView;
    }

    private void createPage(String url) {
        networkMonitor.check(context);
        currentUrl = url;
        // Starts in pull-down-only mode; openPage later widens it to MODE_BOTH.
        currentView = new PullToRefreshWebView(context, PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH, pendingUrl);
        pendingUrl = null;
        // put returns the page stored earlier under the same exact URL, if any.
        PullToRefreshWebView replaced = views.put(url, currentView);
        removeAllViews(); // 移除内部所有子View
        addView(currentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); // 添加内部子View（小页面WebView）
        if (replaced != null) {
            // The old page is destroyed only after removeAllViews has detached it.
            replaced.getRefreshableView().destroy(); // 同一地址的旧页面不再用到
        }
    }

    public final void showUrl(String url) {
        pendingUrl = url;
        // notifyCallback runs before the check below. If it leads to createPage, pendingUrl is
        // already null and the URL went to the new page through its constructor instead.
        context.nodeProcessor.notifyCallback();
        if ((pendingUrl !=  null) && (currentView != null)) {
            currentView.setPendingUrl(url);
        }
    }

    /**
     * The one flag sets both the page config's zoom and the WebView's intercept flag; both steps
     * are skipped when there is no page.
     */
    public final void setWebOption(boolean zoom) {
        if (currentView != null)
            currentView.getConfig().zoomEnabled = zoom;

        if (currentView != null)
            ((AppcloudWebview)currentView.getRefreshableView()).setInterceptEnabled(zoom);
    }


    public final void reloadCurrent() {
    	// With no page yet, currentUrl is null and refreshUrl only logs and returns.
    	refreshUrl(currentUrl);
    }

    /**
     * 节点加载完成后新建页面并加载url
     * @param url
     */

    public final void loadInNewPage(final String url) {
        if ((url==null) || (url.length()==0)) {
            Log.i("loadurl", "url:null, return");
            return;
        }

        NodeProcessor.NodeLoadListener listener=new NodeProcessor.NodeLoadListener() {

			@Override
			public void onNodeComplete() {
				// Unlike openPage, no refresh listener or MODE_BOTH is set here, so the page keeps
				// the pull-down mode it was created with.
				createPage(url);
                currentView.getRefreshableView().loadUrl(url);
			}
		};

        // 等待节点加载完成
        context.nodeProcessor.loadNode(url, listener);
    }

    /**
     * 新建可上下拉动的页面并直接加载url
     */
    public final void openPage(final String url) {
        // Does not wait for nodeProcessor, unlike loadInNewPage and switchPage.
        if ((url==null) || (url.length()==0)) {
            Log.i("loadurl", "url:null, return");
            return;
        }

        createPage(url);
        setMode(PullToRefreshBase.MODE_BOTH);
        currentView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener () {
            @Override
            public final void onRefresh(int refreshViewState) {
                // Pulling up asks the page for more content with viewmore('') and ends the refresh
                // at once; pulling down reloads through refreshView. currentView is read when the
                // pull happens, not when the listener was set.
                if (currentView.getCurrentMode() == PullToRefreshBase.MODE_PULL_UP_TO_REFRESH) {
                    runScript("javascript:viewmore('')");
                	currentView.onRefreshComplete();
                    Log.i("temp", "view more.. ");
                    return;
                }

                refreshView();
                Log.i("temp", "reload ");
            }
        });
        currentView.getRefreshableView().loadUrl(url);
    }


    public final void refreshUrl(final String url) {
        if ((url==null) || (url.length()==0)) {
            Log.i("loadurl", "url:null, return");
            return;
        }

        // Captured now so the reload goes to the page shown at call time, even if another page
        // becomes current before the node finishes loading.
        final PullToRefreshWebView view = currentView;

        NodeProcessor.NodeLoadListener listener=new NodeProcessor.NodeLoadListener() {

			@Override
			public void onNodeComplete() {
				view.getRefreshableView().loadUrl(url);
			}
		};

        // 等待节点加载完成后，再执行url刷新
        context.nodeProcessor.loadNode(url, listener);
    }

    /**
     * 切换到url对应的页面：页面已存在时直接切换，否则新建页面并加载url
     * @param url
     *         url
     */
    public final void switchPage(final String url)
    {
    	if ((url==null) || (url.length()==0)) {
            Log.i("loadurl", "url:null, return");
            return;
        }

        // 等待节点加载完后，再显示页面
    	NodeProcessor.NodeLoadListener listener=new NodeProcessor.NodeLoadListener() {

			@Override
			public void onNodeComplete() {

	    		PullToRefreshWebView view=null;

	    		// A linear scan, so the first stored key that isSameUrl judges equal wins.
	    		// currentUrl is then set to the requested url, not to the stored key.
	    		Set<String> keys = views.keySet();

	    		for(String tempUrl: keys)
	    		{
                    // 判断views中是否已经存在url
	    			if(UrlUtils.isSameUrl(url, tempUrl))
	    			{
	    				view=views.get(tempUrl);
	    				break;
	    			}
	    		}

	    		// view存在时切换到该页面。
	    		if(view!=null)
	    		{
	    			// The page being replaced is only detached and stays in views; it is not
	    			// destroyed.
	    			currentView=view;
	    			currentUrl=url;
	    			removeAllViews(); // 移除内部所有子View
                    // WebView类型的小页面View加入viewgroup中
	    			addView(currentView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)); // 添加内部子View（小页面WebView）

    				pageLoadTracker.onPageSwitched();
	    			// An existing page is refreshed at once when the cache notifier says its URL
	    			// needs it.
	    			if(WebviewCacheNotifier.getInstance().needsRefresh(url))
	    			{
			    		refreshView();
	    			}
	    		}
	    		else
	    		{
	    			createPage(url);
	    			currentView.getRefreshableView().loadUrl(url);
	    			pageLoadTracker.onPageCreated();
	    			if(WebviewCacheNotifier.getInstance().needsRefresh(url))
	    			{
		    			// For a new page the refresh is queued in deferredTasks instead of run
		    			// now. The task calls next() on the same queue after refreshing.
		    			DeferredTasks.DeferredTask deferredTask=new DeferredTasks.DeferredTask() {

							@Override
							public void run() {
								refreshView();
                    			deferredTasks.next();
							}
						};
    					deferredTasks.post(deferredTask);
	    			}
	    		}

			}
		};

		// 等待节点加载完成
        context.nodeProcessor.loadNode(url, listener);

		// Called after loadNode returns, whether or not the node callback has run yet, with the
		// fixed tag "sname".
		if(this.listener!=null)
		{
			this.listener.accept(url, "sname");
		}

    }

    /**
     * 页面执行js脚本
     * @param script
     */
    public final void runScript(String script)
    {
        // Null or blank scripts are ignored. Otherwise the javascript: URL runs only in the shown
        // page, and nothing happens when there is none.
        if (script==null || script.trim().length()<=0)
            return;

        if(currentView!=null)
        {
            currentView.getRefreshableView().loadUrl(script);
        }
    }

    /**
     * 刷新webview
     */
    public final void refreshView()
    {
    	// prepareRefresh runs before startRefresh. This method and the setters below dereference
    	// currentView without a null check, so they need a page created first.
    	currentView.prepareRefresh();
    	currentView.startRefresh();
    }

    public final void finishRefresh() {
        currentView.setRefreshing(false);
    }

    public final void setMode(int mode) {
        currentView.setMode(mode);
    }

	public final void completeLoad() {currentView.onRefreshComplete();}

    /**
     * 设置是否可以下拉刷新
     */
    public final void setPullEnabled(boolean enabled) {
    	currentView.setPullToRefreshEnabled(enabled);
    }

    public final void setScrollBarsEnabled(boolean enabled) {
        WebView v = currentView.getRefreshableView();
        v.setHorizontalScrollBarEnabled(enabled);
        v.setVerticalScrollBarEnabled(enabled);
        // When shown, scroll bars are drawn over the content at the view's edge instead of taking
        // layout space.
        v.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public final void setListener(BaseLayout.StringCallback listener) {
        this.listener = listener;
    }

    /**
     * 处理返回事件
     * @return
     */
    public final boolean handleBack() {
        if(currentView != null) {
            // The chrome client is cast to HistoryNavigator. Back is consumed only when it can go
            // back; false lets the caller handle the event.
            HistoryNavigator chromeclient = (HistoryNavigator)((AppcloudWebview)currentView.getRefreshableView()).getWebChromeClient();
            if(chromeclient.canGoBack()) {
                chromeclient.goBack();
                return true;
            }
        }
        return false;
    }

    public final void destroyWebView() {
        if(currentView != null) {
            // Only the shown page is hidden and destroyed. Other pages in views are left as they
            // are, and currentView still refers to the destroyed page.
            WebView wv = currentView.getRefreshableView();
            wv.getSettings().setBuiltInZoomControls(true);
            wv.setVisibility(View.GONE);
            wv.destroy();
        }
    }



    /**
     * 功能：清除cookies、webview中的cache文件并清除历史记录
     */
    public final void clearCacheAndCookies() {
        if(views != null)
        {
            // Clears cache, including disk files because of true, and history for each stored
            // page. currentView, normally also in views, is cleared again below.
            for(String key : views.keySet()) {
                PullToRefreshWebView view = views.get(key);
                if(view != null) {
                    view.getRefreshableView().clearCache(true);
                    view.getRefreshableView().clearHistory();
                }
            }
        }
        if (currentView != null) {
            currentView.getRefreshableView().clearCache(true);
            currentView.getRefreshableView().clearHistory();
        }
        // 调用removeAllCookie()前先createInstance
        CookieSyncManager.createInstance(context);
        // Removes all cookies and then session cookies. sync pushes the change to storage before
        // startSync resumes background syncing.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().startSync();
    }
}
