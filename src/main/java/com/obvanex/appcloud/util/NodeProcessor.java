/*
 * Turns page URLs into layout nodes for the web container and hands them to LayoutStyle. loadNode
 * classifies a URL with determineLoadState, which also sets the shared nodeName, previousNodeName
 * and nodeParams fields. buildNodeUrl reads those same fields, so it has to run after the
 * classification. A node comes from a built-in layout, the default layout, a cached entry shown at
 * once, or a DataLoadTask download, and each goes through onNodeResult. loadGlobalNode applies the
 * theme node the same way and then opens the home URL.
 */
package com.obvanex.appcloud.util;

import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;
import com.obvanex.appcloud.core.layout.LayoutNodeBuilder;
import com.obvanex.appcloud.core.layout.WebContainerLayout;
import com.obvanex.appcloud.network.DataLoadTask;

import java.net.HttpURLConnection;

public final class NodeProcessor {
	AppcloudActivity activity;

	private WebContainerLayout layout;

	public LayoutStyle layoutStyle;

	public NodeProcessor(final AppcloudActivity activity) {
		this.activity = activity;
		layout = activity.appLayout.browserView;
		layoutStyle = new LayoutStyle(activity);
	}

	public String nodeName;

	public String previousNodeName;

	public DataLoadTask loadTask = null;

	public String nodeParams;

	public volatile NodeLoadListener callback = null;

	/**
	 * True when a download ended without a 200 response and no cached node was shown; each new
	 * download resets it to false.
	 */
	public volatile boolean loadStopped = false;

	/**
	 * Raised by every null result; once it is above zero, off-domain links no longer load as the
	 * external-link node.
	 */
	private int failCount = 0;

    /**
     * A cached theme stored under the base path is used only if its value is non-empty; otherwise
     * the theme is downloaded and applied on a 200 response, followed by the home URL.
     */
    public final void loadGlobalNode() {
		String nodeUrl = AssetConfig.getInstance(activity).getBasePath();
		KeyValueHolder oldGlobalNodeHolder = UiAttributeCache.getInstance(activity).readUiAttribute(nodeUrl);
		Log.i("NodeProcesser", "old global node is null:" + (oldGlobalNodeHolder == null));
		if (oldGlobalNodeHolder != null && oldGlobalNodeHolder.getValue() != null && oldGlobalNodeHolder.getValue().length() > 0) {
			showNode(oldGlobalNodeHolder);
			layout.loadInNewPage(AssetConfig.getInstance(activity).getHomeUrl());
		} else {
			new DataLoadTask(activity, new DataLoadTask.DataLoadListener() {
				@Override
	            public final void onLoaded(KeyValueHolder holder, int resultCode) {
	        		if (resultCode == HttpURLConnection.HTTP_OK) {
	    				showNode(holder);
	    				layout.loadInNewPage(AssetConfig.getInstance(activity).getHomeUrl());
	        		} else {
	        			Toast.makeText(activity, "\u6ca1\u6709\u52a0\u8f7d\u5230\u4e3b\u9898\u6587\u4ef6.", Toast.LENGTH_SHORT).show();
	        		}
	            }
	        }).execute(new String[] { AssetConfig.getInstance(activity).getBasePath(), null });
		}
	}
    
	private LoadState determineLoadState(String url) {
		LoadState state = LoadState.STATE_USE_NULL;
		
		if (LayoutNodeBuilder.isBuiltInLayout(url)) {
                state = LoadState.STATE_USE_LOCAL;
		}
		else if (url != null && url.trim().length() >= 4 && !url.contains("file:///android_asset/error.html")) {
			try {
        		int index = url.lastIndexOf('?');
				String param = "";
				String urlTemp = url;
				if (index >= 0) {
					param = url.substring(index + 1);
					urlTemp = url.substring(0, index);
				}
				int hostSeperator = urlTemp.indexOf("://");
				if (hostSeperator < 0) {
					return state;
				}
				hostSeperator += 4;
				String contentUrl = urlTemp.substring(hostSeperator);
				hostSeperator = contentUrl.lastIndexOf('/');
				if (hostSeperator < 0) {
					return state;
				}
				hostSeperator += 1;
				String name = contentUrl.substring(hostSeperator);
				previousNodeName = nodeName;
				nodeName = name;

				nodeParams = param;
				Statistics.logEvent(activity, nodeName, 0, null);
				// A photo URL with the cid parameter puts the gallery in single-picture mode. An
				// empty id sets cid 0; otherwise the text up to the next '&' is parsed and the
				// single-picture parameter is appended. A non-numeric id throws, and the catch
				// leaves the outcome to the finally block.
				if (nodeName.equalsIgnoreCase("photo") && url.contains(AppConfig.cidParam)) {
	        		activity.apiManager.gallery.setViewSinglePicFlag(true);
	        		String tempCid = url.substring(url.indexOf(AppConfig.cidParam) + 4);
	        		if (tempCid.contains("&")) {
	            		tempCid = tempCid.substring(0, tempCid.indexOf("&"));
	        		}
	        		if (tempCid == null || tempCid.length() == 0) {
	        			activity.apiManager.gallery.setViewPicCid(0);
	        		} else {
	        			int cid = Integer.valueOf(tempCid);
		        		activity.apiManager.gallery.setViewPicCid(cid);
	        			nodeParams = nodeParams + AppConfig.singlePicParam;
	        		}
	        	}
                state = LoadState.STATE_NEED_LOAD;
			} catch (Exception e) {
				// 由finally统一按外链处理
			} finally {
				// 不属于本应用域名的链接按外链节点加载
                String domain = UrlUtils.extractDomain(url);
				if (domain == null || !domain.equalsIgnoreCase(AssetConfig.getInstance(activity).getEncodedRoot())) {
					// Two external links in a row are not reloaded.
					if (previousNodeName != null && previousNodeName.equalsIgnoreCase(activity.getString(R.string.external_link_node))) {
						state = LoadState.STATE_NOT_LOAD;
					} else {
						nodeName = activity.getString(R.string.external_link_node);
						previousNodeName = nodeName;
						if( nodeParams == null ) {
							nodeParams = "";
						}

						nodeParams = nodeParams + "&appid=" + AssetConfig.getInstance(activity).getAppId();
						Statistics.logEvent(activity, nodeName, 0, null);
						state = LoadState.STATE_NEED_LOAD;
						// After any earlier null result the external node is skipped.
						if (failCount > 0) {
							state = LoadState.STATE_NOT_LOAD;
						}
					}
					return state;
				}
			}
		}

		return state;
	}

	/**
	 * Any exception yields an empty string, which loadNode treats as a failed node.
	 */
	private String buildNodeUrl() {
		String result = "";
		if( nodeParams == null ) {
			nodeParams = "";
		}

		try {
			result= AssetConfig.getInstance(activity).getRootPath() + AppConfig.nodeLayoutPath + nodeParams + "&node=" + nodeName;
		} catch (Exception e) {
		}
		return result;
	}

    public final void showNode(KeyValueHolder holder) {
		layoutStyle.setGlobalLayout(holder);
    	activity.apiManager.splash.setProgress(90);
    }

    public final void onNodeResult(KeyValueHolder holder) {
		if (holder == null) {
			failCount++;
		}
		layoutStyle.loadLayoutAsync(holder);
    }

    /**
     * Built-in, default and skipped states finish synchronously and fire callback before
     * returning. For a download the callback stays stored and is not fired here.
     */
    public final void loadNode(String url, NodeLoadListener callBack) {
		this.callback = callBack;
		LoadState state = determineLoadState(url);

		if (state == LoadState.STATE_USE_LOCAL) {
			onNodeResult(LayoutNodeBuilder.buildLayoutNode(url));
		} else if (state == LoadState.STATE_NEED_LOAD) {
			loadStopped = false;
			final String nodeUrl = buildNodeUrl();
            final String requestedNodeName = nodeName;
			if ((nodeUrl == null || nodeUrl.trim().length() == 0) || (requestedNodeName == null || requestedNodeName.trim().length() == 0)) {
				onNodeResult(null);
			} else {
                // A cached node is shown at once, yet the download still runs. Any earlier
                // download is cancelled first so that only the latest request reports back.
                final KeyValueHolder cached = UiAttributeCache.getInstance(activity).readUiAttribute(nodeUrl);
				Log.i("NodeProcesser", "nodeUrl:" + nodeUrl);

                if (cached != null) {
                    onNodeResult(cached);
                }
                if( loadTask != null ) {
                    loadTask.cancel(true);
                    Log.i("NodeProcesser", "cancel for "+ (requestedNodeName == null ? "null" : requestedNodeName));
                    loadTask = null;
                }

				loadTask = new DataLoadTask(activity, new DataLoadTask.DataLoadListener() {
	                // With forceLoad true, each 200 response is applied even over a cached node
	                // already shown.
	                final boolean forceLoad = true;

	                @Override
	                public final void onLoaded(KeyValueHolder holder, int resultCode) {
	                		loadTask = null;
	                		// Results arriving after the activity is destroyed are dropped.
	                		if(activity.destroyed) {
	                			return;
	                		}
                    		if (resultCode == HttpURLConnection.HTTP_OK) {
                                if( cached == null || forceLoad ) {
                                    onNodeResult(holder);
                                }
                            } else if (resultCode == DataLoadTask.unchangedCode) {
								// The unchangedCode result applies nothing and marks loadStopped
								// only when no cached node was shown.
								Log.i("NodeProcesser", "canceled:"+ (requestedNodeName == null ? "null" : requestedNodeName));
								if (cached == null) {
									loadStopped = true;
								}
							} else {
								// Here cached is null, so null is passed on and failCount rises.
								if (cached == null) {
									loadStopped = true;
									onNodeResult(cached);
                        		}
                            }
	                }
	            });
				loadTask.execute(new String[] { buildNodeUrl(), null });
			}
		} else if (state == LoadState.STATE_NOT_LOAD) {
			// empty
		} else if (state == LoadState.STATE_USE_NULL){
			onNodeResult(LayoutNodeBuilder.buildLayoutNode("default_layout"));
		}

        if (state != LoadState.STATE_NEED_LOAD) {
            notifyCallback();
        }
    }
    
	public final void notifyCallback() {
		if (callback != null) {
			callback.onNodeComplete();
			callback = null;
		}
	}

	public static interface NodeLoadListener {
		void onNodeComplete();
	}

	/**
	 * 加载Bean的类型信息。
	 */
	enum LoadState {
		STATE_USE_NULL, // 使用默认布局
		STATE_NOT_LOAD, // 不加载
		STATE_NEED_LOAD, // 需要加载
		STATE_USE_LOCAL; // 使用本地的配置
	}
}
