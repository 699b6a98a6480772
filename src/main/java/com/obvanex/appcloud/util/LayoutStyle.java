/*
 * Turns layout JSON into maps of LayoutConfig entries keyed by integer slot codes, then pushes
 * those styles onto the activity's API panels. mergeLayout parses a KeyValueHolder and fills each
 * slot from one section: buttons, label, toolbars, audio, gallery, mask, background, webview,
 * video, ads, config, comment bar and downloader. Fields a section leaves out are filled from what
 * the slot already held, using mergeDefaults. setGlobalLayout fills the static globalItems. The
 * two async loaders store a LayoutLoadTask result in nodeItems, and applyStyles or
 * applyToolbarStyles then dispatch each slot to its panel. The getters hand out clones under lock,
 * while updateButtons and collectProps read and patch nodeItems view by view.
 */
package com.obvanex.appcloud.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.WacoApplication;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.BaseApi;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;
import com.obvanex.appcloud.core.appui.clazz.ApiManager;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.LayoutNodeBuilder;
import com.obvanex.appcloud.core.layout.PlayListManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both static state, shared by every instance (globalItems, toolbarUsed), and per-instance
 * state tied to one activity (nodeItems, styleTask).
 */
public final class LayoutStyle {

    /**
     * Top-level JSON member names read by mergeLayout and its helpers. These fields are public,
     * static and non-final, so reassigning one changes parsing for every instance.
     */
    public static String attributesKey = "attributes";
    public static String buttonKey = "button";
    public static String toolbarKey = "toolbar";
    public static String contentKey = "content";
    public static String labelKey = "label";
    public static String audioKey = "audio";
    public static String galleryKey = "gallery";
    public static String bgImageKey = "bgimage";
    public static String maskKey = "mask";
    public static String webviewKey = "webview";
    public static String videoKey = "video";
    public static String adsViewKey = "adsview";
    public static String downloaderViewKey = "downloaderview";
    public static String configKey = "config";
    public static String slideKey = "slide";
    public static String commentBarKey = "commentBar";
    private final String logTag = "LayoutStyle";
    /**
     * Read from the video slot's page header. It decides whether a missing video section only
     * hides the slot or removes it.
     */
    private static String singletonKey = "singleton";
    /**
     * 全局的样式
     */
    private static Map<Integer, LayoutConfig> globalItems = new HashMap<Integer, LayoutConfig>();
    /**
     * Per-activity slot map. The async callbacks replace it as a whole rather than editing it.
     * applyStyles, updateButtons and collectProps read it, and updateButtons edits the entries it
     * holds.
     */
    private Map<Integer, LayoutConfig> nodeItems = new HashMap<Integer, LayoutConfig>();
    AppcloudActivity activity;
    ApiManager viewManager;
    /**
     * The monitor is this instance. It guards the global clear-and-merge, the nodeItems swap in
     * loadLayoutAsync, and both clone getters.
     */
    private LayoutStyle lock = this;
    /**
     * At most one load task is kept. Each loader cancels the previous task before creating a new
     * one, so a late result from an old load is not awaited.
     */
    private LayoutLoadTask styleTask = null;
    /**
     * Set only when getToolbar is asked for the typeCode5 slot. No code here resets it to false.
     */
    private static boolean toolbarUsed = false;

    /**
     * Leaves activity and viewManager null. Methods that reach them (loadLayoutAsync, applyStyles,
     * updateButtons, loadNodeLayoutAsync) need the activity constructor instead.
     */
    public LayoutStyle() {
    }

    ;

    public LayoutStyle(AppcloudActivity activity) {

        this.activity = activity;
        // Caches the activity's apiManager once at construction. Several methods still read
        // activity.apiManager directly rather than this field.
        viewManager = activity.apiManager;
    }

    /**
     * 根据获取的全局样式字符串设置全局的样式,
     *
     * @param item
     */
    public final void setGlobalLayout(KeyValueHolder item) {
        // A null holder leaves the current global layout untouched.
        if (item == null)
            return;
        synchronized (lock) {
            // Clearing first matters because mergeDefaults fills missing fields from the existing
            // slot entry. Without the clear, a new global layout would inherit values from the
            // previous one.
            globalItems.clear();
            mergeLayout(globalItems, item);
        }
    }

    /**
     * Loads the page layout off the calling thread. The task result becomes nodeItems and is then
     * applied. The splash progress moves to 95 at start and to 100 when a usable result arrives.
     */
    public final void loadLayoutAsync(KeyValueHolder item) {
        // Cancels any earlier load so its result does not later overwrite this one.
        if (styleTask != null) {
            styleTask.cancel(true);
            styleTask = null;
        }
        activity.apiManager.splash.setProgress(95);
        // Mode 0 task. The callback expects the result to be a Map of slot code to LayoutConfig
        // and casts it unchecked.
        styleTask = new LayoutLoadTask(0, this, new LayoutLoadTask.Callback() {
            @Override
            public void onResult(Object result) {
                // 设置系统样式
                if (result == null || activity.destroyed) {
                    return;
                }
                synchronized (lock) {
                    activity.apiManager.splash.setProgress(100);
                    // Swaps the reference inside the lock so getNodeLayout never clones a
                    // half-assigned map.
                    nodeItems = (Map<Integer, LayoutConfig>) result;
                    activity.apiManager.splash.stopStartAnim();
                    long time = System.currentTimeMillis();
                    // Runs applyStyles while still holding the lock. The elapsed milliseconds are
                    // logged.
                    applyStyles();
                    Log.i(logTag, "setStyleToolbar " + (System.currentTimeMillis() - time));
                }
            }
        });
        // The holder must be set before execute so the task has the layout to process.
        styleTask.setItem(item);
        styleTask.execute();
    }

    /**
     * Applies every slot in nodeItems in a fixed order: notify the manager, then toolbars,
     * gallery, background with mask, webview, video, audio, ads, comment bar, and downloader. Most
     * view updates are posted with runOnUiThread. The toolbar setStyle calls, webview.set and
     * PlayListManager.addItems run on the calling thread.
     */
    public final void applyStyles() {
        // Tells the manager a new style is coming before any panel receives one.
        viewManager.notifyNewStyle();
        // 设置标题和底部栏
        applyToolbarStyles();

        // 多媒体管理
        JSONObject header = null;
        JSONObject footer = null;
        // The gallery setter only runs when the slot exists. There is no else branch, so an absent
        // gallery leaves the gallery view as it was.
        if (nodeItems.containsKey(AppConfig.typeCode7)) {
            LayoutConfig config = nodeItems.get(AppConfig.typeCode7);
            Gallery_API api = viewManager.gallery;
            header = config.getPageHeader();
            activity.runOnUiThread(new GalleryStyleSetter(this,api,header));
        }

        LayoutConfig mask = null;
        LayoutConfig bgImage = null;
        if (nodeItems.containsKey(AppConfig.typeCode8)) {
            bgImage = nodeItems.get(AppConfig.typeCode8);
        }
        if (nodeItems.containsKey(AppConfig.typeCode9)) {
            mask = nodeItems.get(AppConfig.typeCode9);
        }
        JSONObject bgO = null;
        JSONObject maskO = null;
        if (bgImage != null) {
            bgO = bgImage.getPageHeader();
        }
        if (mask != null) {
            maskO = mask.getPageHeader();
        }

        // Copies the background header and then the mask header into one object. A key found in
        // both takes the mask value. Example: bg {bgimage:"a", visible:true} and mask {mask:"m",
        // visible:true} give {bgimage:"a", visible:true, mask:"m"}.
        JSONArray jac = null;
        JSONObject jobj = new JSONObject();
        if (bgO != null) {
            jac = bgO.names();
            for (int i = 0; i < jac.length(); i++) {
                try {
                    jobj.put(jac.getString(i), bgO.get(jac.getString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (maskO != null) {
            jac = maskO.names();
            for (int i = 0; i < jac.length(); i++) {
                try {
                    jobj.put(jac.getString(i), maskO.get(jac.getString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Posted even when neither slot exists, in which case the setter receives an empty object.
        activity.runOnUiThread(new BackgroundStyleSetter(this, jobj));

        // The webview gets the header as a JSON string, or null when the slot is missing.
        if (nodeItems.containsKey(AppConfig.typeCode10)) {
            LayoutConfig item = nodeItems.get(AppConfig.typeCode10);
            header = item.getPageHeader();
            activity.apiManager.webview.set(header.toString());
        } else {
            activity.apiManager.webview.set(null);
        }

        // The footer here is the {attributes: [...]} object that mergeLayout built from the video
        // section's content array.
        if (nodeItems.containsKey(AppConfig.typeCode11)) {
            LayoutConfig config = nodeItems.get(AppConfig.typeCode11);
            PlayListManager vid = viewManager.video.mVideoManager;
            PlayListManager.addItems(config.getPageFooter());
        }

        Audio_API audio = activity.apiManager.audio;
        // Header carries the player style. Footer carries {attributes: content} when the audio
        // section had a content array.
        if (nodeItems.containsKey(AppConfig.typeCode6)) {
            LayoutConfig au = nodeItems.get(AppConfig.typeCode6);
            final JSONObject auHeader = au.getPageHeader();
            final JSONObject auFooter = au.getPageFooter();
            activity.runOnUiThread(new AudioStyleSetter(this,audio, auHeader, auFooter));
        }
        Log.i(logTag, "start setAds");
        // Unlike the comment bar, an absent ads slot posts AdsViewHider, so the ads view is hidden
        // explicitly.
        if(nodeItems.containsKey(AppConfig.typeCode13)){//广告条
        	LayoutConfig adsObj = nodeItems.get(AppConfig.typeCode13);
        	JSONObject adsHeader = adsObj.getPageHeader();
        	JSONObject attributes = JsonUtil.getChildJSONObject(adsHeader, attributesKey);
        	activity.runOnUiThread(new AdsViewAttributeSetter(this,attributes));
        }else{
        	activity.runOnUiThread(new AdsViewHider(this));
        }
        
        // mergeLayout stores the comment bar header nested under commentBarKey, so it is unwrapped
        // here before being posted.
        if(nodeItems.containsKey(AppConfig.typeCode14)){//评论条
        	LayoutConfig commentBar = nodeItems.get(AppConfig.typeCode14);
        	JSONObject commentHeader = commentBar.getPageHeader();
        	JSONObject commentObj = JsonUtil.getChildJSONObject(commentHeader, commentBarKey);
        	activity.runOnUiThread(new CommentBarAttributeSetter(this, commentObj));
        }
        Log.i(logTag, "start setDownloaderView");
        // The downloader header was wrapped as {attributes: {...}} in mergeLayout; only that inner
        // object reaches the setter.
        if(nodeItems.containsKey(AppConfig.typeCode15)){//下载器
        	LayoutConfig downloadObj = nodeItems.get(AppConfig.typeCode15);
        	JSONObject downloaderHeader = downloadObj.getPageHeader();
        	JSONObject attributes = JsonUtil.getChildJSONObject(downloaderHeader, attributesKey);
        	activity.runOnUiThread(new DownloaderAttributeSetter(this, attributes));
        }
    }

    /**
     * 设置标题和底部菜单
     */
    private void applyToolbarStyles() {
        // Visits every integer from typeCode1 through typeCode5 inclusive. Each present, non-null
        // slot is passed to its panel as the page header plus the slot's views as a JSONArray.
        // Calls run on the current thread.
        Log.i("setStyleToolbar", "setStyleToolbar start");
        for (int i = AppConfig.typeCode1; i < AppConfig.typeCode5 + 1; i++) {
            if (nodeItems.containsKey(i)) {
                LayoutConfig item = nodeItems.get(i);
                if (item != null) {
                    long time = System.currentTimeMillis();
                    getToolbar(i).setStyle(item.getPageHeader(), item.toJsonArray());
                    Log.i(logTag, "setStyleToolbar setStyle id " + i + "====" + (System.currentTimeMillis() - time));
                }
            }
        }
    }

    /**
     * 获取顶部标题或底部菜单
     *
     * @param type
     * @return
     */
    private JsApi getToolbar(int type) {
        // 先确定是哪个Pannel 对象
        BaseApi toolbarPanel = null;
        if (type == AppConfig.typeCode1) {
            toolbarPanel = viewManager.headerPanel;
        } else if (type == AppConfig.typeCode2) {
            toolbarPanel = viewManager.footerPanel;
        } else if (type == AppConfig.typeCode3) {
            toolbarPanel = viewManager.menuPanel;
        } else if (type == AppConfig.typeCode4) {
            toolbarPanel = viewManager.sharePanel;
        } else if (type == AppConfig.typeCode5) {
            toolbarPanel = viewManager.sideMenu;
            // Side effect: asking for the side menu panel marks the toolbar as used, even when the
            // result is only read.
            toolbarUsed = true;
        }
        return toolbarPanel;
    }

    /**
     * 0:context为0和1：// 头小工具栏;type为0和1
     * 2:context为2和3：// 尾小工具栏;type为2和3
     * 3:context为4：// 侧边栏侧边雷达栏
     * 4:context为5：// 分享栏
     * 5:全局全屏
     * 7：图集
     * 8:背景图
     * 9：遮罩层
     * 10：webview配置
     * 11：视频动画（包含其他类型视频动画）
     * 12:config（比如实时刷新，和刷新数值）
     * 13：广告条
     * 14：评论条
     * 15：下载器
     * context为0的时候，都是这个，type不一样，type为0：main；type为1：title；type为2：footer;type为3：menu;type为4：sideslip;type为5 ：share;
     * 解析失败时改用默认布局重新解析。
     *
     * @param config
     * @param item
     */
    public static void mergeLayout(Map<Integer, LayoutConfig> config, KeyValueHolder item) {

        // Parses item into JSON and merges each known section into the config map, one try block
        // per section so one bad section does not stop the rest. For most sections, absence
        // removes the slot. Gallery and a singleton video are hidden in place instead, and config
        // is left alone.
        JSONObject values;
        // Repeats until a JSONObject parses. A failing or null holder (its getValue throws and is
        // caught) is replaced by the built default_layout holder before the next attempt.
        while (true) {
            Log.i("LayoutStyle", "start merge attri");
            try {
                values = new JSONObject(item.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LayoutStyle", "parse error:" + (item == null ? "null" : item.getValue()));
                values = null;
            }
            if (values != null) {
                break;
            }
            item = LayoutNodeBuilder.buildLayoutNode("default_layout");
        }
        // 解析button

        mergeButtons(config, values);

        // 头部
        try {
            // The target slot is taken from identifier, falling back to context. With neither, the
            // label is stored under -1. The label is merged into the slot's toolPanel, not its
            // page header.
            if (values.has(labelKey)) {
                JSONObject headerInfo = JsonUtil.getChildJSONObject(values, labelKey);
                if (headerInfo != null) {
                    int context = JsonUtil.getInt(headerInfo, "identifier", -1);
                    if (context < 0) {
                        context = JsonUtil.getInt(headerInfo, "context", -1);
                    }
                    if (!config.containsKey(context)) {
                        LayoutConfig l = new LayoutConfig();
                        config.put(context, l);
                    }
                    // mergeDefaults fills headerInfo with the toolPanel fields it lacks and
                    // returns headerInfo itself. That mutated object becomes the new toolPanel.
                    JSONObject newStyle = mergeDefaults(config.get(context).getToolPanel(), headerInfo);
                    config.get(context).setToolPanel(newStyle);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 底部小工具栏
        updateToolbarAttributes(config, values);

        // 播放器
        try {
            // No audio section removes the player slot entirely.
            if (!values.has(audioKey)) {
                config.remove(AppConfig.typeCode6);
                Log.i("LayoutStyle", "no player, not singleton, remove");
            } else {
                Log.i("LayoutStyle", "has player");
                JSONObject playerInfo = values.getJSONObject(audioKey);
                JSONArray content = null;
                // Content is taken out of playerInfo before the merge so it does not end up in the
                // header. Example: {autoplay:true, content:[a,b]} gives header {autoplay:true,
                // ...defaults} and footer {attributes:[a,b]}.
                if (playerInfo.has(contentKey)) {
                    content = JsonUtil.getJSONArray(playerInfo, contentKey, null);
                    playerInfo.remove(contentKey);
                }
                if (!config.containsKey(AppConfig.typeCode6)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode6, l);
                }
                JSONObject newStyle = mergeDefaults(config.get(AppConfig.typeCode6).getPageHeader(), playerInfo);
                config.get(AppConfig.typeCode6).setPageHeader(newStyle);
                // Without a content array, the slot's previous footer is kept.
                if (content != null) {
                    JSONObject newObj = new JSONObject();
                    newObj.put(attributesKey, content);
                    config.get(AppConfig.typeCode6).setPageFooter(newObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LayoutStyle", "parse player exception");
        }

        // 图集
        try {
            // A missing gallery does not remove the slot. The existing header is marked visible
            // false in place, so applyStyles still dispatches it.
            if (!values.has(galleryKey)) {
                JSONObject bg = setHidden(config.get(AppConfig.typeCode7).getPageHeader());
                Log.i("LayoutStyle", "no gallery, not singleton, remove");
            } else {
                Log.i("LayoutStyle", "has gallery");
                if (!config.containsKey(AppConfig.typeCode7)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode7, l);
                }
                JSONObject bg = values.getJSONObject(galleryKey);
                // A fresh LayoutConfig replaces the old one. Only the merged page header carries
                // over; any views or footer of the previous entry are dropped.
                LayoutConfig l = new LayoutConfig();
                JSONObject newBg = mergeDefaults(config.get(AppConfig.typeCode7).getPageHeader(), bg);
                l.setPageHeader(newBg);
                config.put(AppConfig.typeCode7, l);
            }
        } catch (Exception e) {
            Log.i("LayoutStyle", "parse gallery exception");
            e.printStackTrace();
        }

        // 遮罩层
        try {
            // The mask section is a plain string. It is wrapped as {mask: value, visible: true}
            // before merging with the previous header.
            if (!values.has(maskKey)) {
                config.remove(AppConfig.typeCode9);
                Log.i("LayoutStyle", "no Mask, not singleton, remove");
            } else {
                Log.i("LayoutStyle", "has Mask");
                if (!config.containsKey(AppConfig.typeCode9)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode9, l);
                }
                String url = JsonUtil.getString(values, maskKey, null);
                JSONObject bg = new JSONObject();
                bg.put(maskKey, url);
                bg.put("visible", true);
                LayoutConfig l = new LayoutConfig();
                JSONObject newBg = mergeDefaults(config.get(AppConfig.typeCode9).getPageHeader(), bg);
                l.setPageHeader(newBg);
                config.put(AppConfig.typeCode9, l);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LayoutStyle", "parse mask exception");
        }

        // 背景图
        try {
            // Same shape as the mask, except a missing string defaults to "" instead of null.
            if (!values.has(bgImageKey)) {
                config.remove(AppConfig.typeCode8);
                Log.i("LayoutStyle", "no bgImage, not singleton, remove");
            } else {
                Log.i("LayoutStyle", "has bgImage");
                if (!config.containsKey(AppConfig.typeCode8)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode8, l);
                }
                String url = JsonUtil.getString(values, bgImageKey, "");
                JSONObject bg = new JSONObject();
                bg.put(bgImageKey, url);
                bg.put("visible", true);
                LayoutConfig l = new LayoutConfig();
                JSONObject newBg = mergeDefaults(config.get(AppConfig.typeCode8).getPageHeader(), bg);
                l.setPageHeader(newBg);
                config.put(AppConfig.typeCode8, l);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LayoutStyle", "parse bgImage exception");
        }
        // webview配置
        try {
            // The webview section is an object, merged field by field with the previous header.
            // The result is stored in a fresh LayoutConfig.
            if (!values.has(webviewKey)) {
                config.remove(AppConfig.typeCode10);
                Log.i("LayoutStyle", "no webview, not singleton, remove");
            } else {
                if (!config.containsKey(AppConfig.typeCode10)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode10, l);
                }
                JSONObject webview = JsonUtil.getChildJSONObject(values, webviewKey);
                LayoutConfig l = new LayoutConfig();
                JSONObject newWebView = mergeDefaults(config.get(AppConfig.typeCode10).getPageHeader(), webview);
                l.setPageHeader(newWebView);
                config.put(AppConfig.typeCode10, l);
                Log.i("LayoutStyle", "has webview");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LayoutStyle", "parse webview exception");
        }

        // 视频
        try {
            // With no video section, a slot whose header has singleton true is hidden in place.
            // Otherwise it is removed. A slot without a header counts as not singleton.
            if (!values.has(videoKey)) {
                if (config.containsKey(AppConfig.typeCode11)) {
                    LayoutConfig item2 = config.get(AppConfig.typeCode11);
                    Boolean singleValue = false;
                    if (item2 != null) {
                        JSONObject pageHeader2 = item2.getPageHeader();
                        if (pageHeader2 != null) {
                            singleValue = pageHeader2.optBoolean(singletonKey);
                        }
                    }
                    if (singleValue) {

                        JSONObject vd = setHidden(config.get(AppConfig.typeCode11).getPageHeader());
                        Log.i("LayoutStyle", "no video, is singleton, set to false");
                    } else {
                        config.remove(AppConfig.typeCode11);
                    }
                }
            } else {
                if (!config.containsKey(AppConfig.typeCode11)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode11, l);
                }
                // As with audio, content is split off into the footer as {attributes: content} and
                // the rest merges into the header.
                JSONObject vd = values.getJSONObject(videoKey);
                JSONArray content = null;
                if (vd.has(contentKey)) {
                    content = JsonUtil.getJSONArray(vd, contentKey, null);
                    vd.remove(contentKey);
                }
                if (!config.containsKey(AppConfig.typeCode11)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode11, l);
                }
                JSONObject newVd = mergeDefaults(config.get(AppConfig.typeCode11).getPageHeader(), vd);
                config.get(AppConfig.typeCode11).setPageHeader(newVd);
                if (content != null) {
                    JSONObject newObj = new JSONObject();
                    newObj.put(attributesKey, content);
                    config.get(AppConfig.typeCode11).setPageFooter(newObj);
                }
                Log.i("LayoutStyle", "has video");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The ads object is wrapped under attributesKey before merging, so defaults apply only at
        // the top level. Old {attributes:{a:1,b:2}} plus new ads {a:5} gives {attributes:{a:5}},
        // not a field-by-field merge.
        try {
            if (!values.has(adsViewKey)) {
                config.remove(AppConfig.typeCode13);
                Log.i("LayoutStyle", "no adsview, not singleton, remove");
            } else {
                if (!config.containsKey(AppConfig.typeCode13)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode13, l);
                }
                JSONObject ads = JsonUtil.getChildJSONObject(values, adsViewKey);
                LayoutConfig l = new LayoutConfig();
                JSONObject addNewQuery = new JSONObject();
                addNewQuery.put(attributesKey, ads);
                JSONObject newConfig = mergeDefaults(config.get(AppConfig.typeCode13).getPageHeader(), addNewQuery);
                l.setPageHeader(newConfig);
                config.put(AppConfig.typeCode13, l);
                Log.i("LayoutStyle", "has adsview");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LayoutStyle", "parse adsview exception");
        }
        
        try {
            // The config section replaces the header without merging defaults. When absent, any
            // earlier typeCode12 entry stays.
            if (!values.has(configKey)) {
                Log.i("LayoutStyle", "no config");
            } else {
                JSONObject newConfig = values.getJSONObject(configKey);
                if (!config.containsKey(AppConfig.typeCode12)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode12, l);
                }
                config.get(AppConfig.typeCode12).setPageHeader(newConfig);
                Log.i("LayoutStyle", "has config");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LayoutStyle", "parse config exception");
        }
        
        try {
            // The stored header is the merged comment bar object nested under commentBarKey. That
            // is why applyStyles unwraps that key again.
            if (!values.has(commentBarKey)) {
            	config.remove(AppConfig.typeCode14);
            } else {
                if (!config.containsKey(AppConfig.typeCode14)) {
                    LayoutConfig l = new LayoutConfig();
                    config.put(AppConfig.typeCode14, l);
                }
            	JSONObject commentInfo = JsonUtil.getChildJSONObject(values, commentBarKey);
            	LayoutConfig l = new LayoutConfig();
            	JSONObject newCommentInfo = new JSONObject();
            	JSONObject newConfig = mergeDefaults(config.get(AppConfig.typeCode14).getPageHeader(), commentInfo);
            	// JSONObject.put returns the same object, so newConfig now refers to the wrapper.
            	newConfig = newCommentInfo.put(commentBarKey, newConfig);
            	l.setPageHeader(newConfig);
            	config.put(AppConfig.typeCode14, l);
            	}
        }catch(Exception e){
            e.printStackTrace();
            Log.i("LayoutStyle", "parse adsview exception");
        }
        
        try{
        	// Handled like ads: wrapped as {attributes: downloader} and merged at top level into a
        	// fresh LayoutConfig.
        	if(!values.has(downloaderViewKey)) {
        		config.remove(AppConfig.typeCode15);
        	} else {
                if(!config.containsKey(AppConfig.typeCode15)){
                	LayoutConfig l = new LayoutConfig();
                	config.put(AppConfig.typeCode15, l);
                }
                JSONObject downloaderInfo = JsonUtil.getChildJSONObject(values, downloaderViewKey);
                LayoutConfig l = new LayoutConfig();
                JSONObject newConfig = new JSONObject();
                newConfig.put(attributesKey, downloaderInfo);
                LayoutConfig layoutConfig = config.get(AppConfig.typeCode15);
                JSONObject pageHeader = layoutConfig.getPageHeader();
                JSONObject newDownloaderInfo = mergeDefaults(pageHeader, newConfig);
                l.setPageHeader(newDownloaderInfo);
                config.put(AppConfig.typeCode15, l);
                Log.i("LayoutStyle", "has downloader");
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.i("LayoutStyle", "parse downloader exception");
        }
    }

    /**
     * Without a toolbar section, every slot from typeCode1 through typeCode5 is removed. Otherwise
     * each child of toolbar is merged into its slot: content into views, the remaining fields into
     * the page header. Toolbar slots not named by any child are then dropped. A failure partway
     * only logs, leaving earlier toolbars merged and skipping the removal step.
     */
    private static void updateToolbarAttributes(Map<Integer, LayoutConfig> config, JSONObject values) {
        if (!values.has(toolbarKey)) {
            for (int i = AppConfig.typeCode1; i < AppConfig.typeCode5 + 1; i++) {
                if (config.containsKey(i)) {
                    config.remove(i);
                }
            }
        } else {
            try {

                List<Integer> identifiers = new ArrayList<Integer>();
                JSONObject attriToolbar = JsonUtil.getChildJSONObject(values, toolbarKey);
                Iterator<?> it = attriToolbar.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    JSONObject tmpToolbar = JsonUtil.getChildJSONObject(attriToolbar, key);
                    // The slot comes from identifier, falling back to type. A child with neither
                    // lands under -1.
                    int identifier = JsonUtil.getInt(tmpToolbar, "identifier", -1);
                    if (identifier < 0) {
                        identifier = JsonUtil.getInt(tmpToolbar, "type", -1);
                    }
                    Log.i("LayoutStyle", "identifier:" + identifier);
                    identifiers.add(identifier);
                    if (!config.containsKey(identifier)) {
                        LayoutConfig l = new LayoutConfig();
                        config.put(identifier, l);
                    }
                    JSONArray contents = JsonUtil.getJSONArrayFromObjects(tmpToolbar, contentKey);
                    // Content is merged into the slot's views and then removed, so the page header
                    // keeps only toolbar-level fields.
                    if (tmpToolbar.has(contentKey) && contents != null) {
                        mergeViewButtons(config, identifier, contents);
                        tmpToolbar.remove(contentKey);
                    }

                    JSONObject newStyle = mergeDefaults(config.get(identifier).getPageHeader(), tmpToolbar);
                    config.get(identifier).setPageHeader(newStyle);

                }
                // Prunes toolbar slots from earlier layouts that this toolbar section no longer
                // lists.
                for (int i = AppConfig.typeCode1; i < AppConfig.typeCode5 + 1; i++) {
                    if (config.containsKey(i)) {
                        if (!identifiers.contains(i)) {
                            config.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("LayoutStyle", "updateAttriToolbar 异常");
            }

        }
    }

    /**
     * 合并viewId和buttons
     *
     * @param config
     * @param context
     * @param buttons
     * @throws JSONException
     */
    private static void mergeViewButtons(Map<Integer, LayoutConfig> config, int context, JSONArray buttons) throws JSONException {
        // Merges each button object into the slot's views, keyed by viewId (default: its 1-based
        // position). A known viewId merges over its previous view. A new one takes defaults from a
        // template chosen by buttonType: 0 uses this slot's toolPanel, 2 uses the typeCode0 slot's
        // sideMenu, anything else uses this slot's sideMenu.
        if (buttons != null) {
            List<Integer> viewIdList = new ArrayList<Integer>();
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject b = buttons.getJSONObject(i);
                if (b != null) {
                    // Example: the second element without a viewId gets viewId 2.
                    int viewId = JsonUtil.getInt(b, "viewId", i + 1);
                    viewIdList.add(viewId);
                    int buttonType = JsonUtil.getInt(b, "buttonType", 1);
                    JSONObject newStyle = null;

                    if (!config.get(context).getViews().containsKey(viewId)) {
                        if (buttonType == 0) {
                            newStyle = mergeDefaults(config.get(context).getToolPanel(), b);// 头小工具栏
                        } else if (buttonType == 2) {
                            newStyle = mergeDefaults(config.get(AppConfig.typeCode0).getSideMenu(), b);// 侧边栏侧边雷达栏
                        } else {
                            newStyle = mergeDefaults(config.get(context).getSideMenu(), b);
                        }
                    } else {
                        newStyle = mergeDefaults(config.get(context).getViews().get(viewId), b);
                    }

                    // The button object, filled with defaults, is stored as the view. Later merges
                    // for the same viewId start from it.
                    config.get(context).getViews().put(viewId, newStyle);

                }
            }
            // Only for the typeCode4 slot, views not named in this batch are removed. Other slots
            // keep views from earlier batches. The keys are copied to a list first so removing
            // from the map does not disturb its own key set during iteration.
            if (context == AppConfig.typeCode4) {
                Map<Integer, JSONObject> views = config.get(context).getViews();
                Set<Integer> tmp = views.keySet();
                List<Integer> needRemoved = new ArrayList<Integer>();
                for (Integer id : tmp) {
                    needRemoved.add(id);
                }
                for (Integer id : needRemoved) {
                    if (!viewIdList.contains(id)) {
                        views.remove(id);
                    }
                }
            }
        }
    }

    /**
     * 将button合并到对应context的sideMenu样式
     *
     * @param config
     * @param values
     */
    private static void mergeButtons(Map<Integer, LayoutConfig> config, JSONObject values) {
        // Merges top-level buttons into the sideMenu of the slot given by identifier or context.
        // Buttons with neither, or a negative value, are skipped. Because each button takes
        // defaults from the current sideMenu, fields accumulate: {context:3,color:"red"} then
        // {context:3,size:2} leaves sideMenu {context:3,size:2,color:"red"}.
        try {
            if (values.has(buttonKey)) {
                JSONArray buttons = JsonUtil.getJSONArrayFromObjects(values, buttonKey);
                if (buttons != null && buttons.length() > 0) {
                    for (int i = 0; i < buttons.length(); i++) {
                        JSONObject b = JsonUtil.getJSONObjectAt(buttons, i);
                        int context = JsonUtil.getInt(b, "identifier", -1);
                        if (context < 0) {
                            context = JsonUtil.getInt(b, "context", -1);
                        }
                        if (context >= 0) {
                            if (!config.containsKey(context)) {
                                LayoutConfig l = new LayoutConfig();
                                config.put(context, l);
                            }
                            JSONObject newSideMenu = mergeDefaults(config.get(context).getSideMenu(), b);
                            config.get(context).setSideMenu(newSideMenu);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 节点页面数据异步加载
     *
     * @param buttons
     */
    public final void loadNodeLayoutAsync(final JSONArray buttons) {
        // Loads the node layout with a mode 1 task, which gets no holder. The result is merged
        // with the given buttons and becomes nodeItems. Only toolbar styles are re-applied, and
        // unlike loadLayoutAsync the swap is not done under lock.
        if (styleTask != null) {
            styleTask.cancel(true);
            styleTask = null;
        }
        styleTask = new LayoutLoadTask(1, this, new LayoutLoadTask.Callback() {
            @Override
            public void onResult(Object result) {
                if (result == null || activity.destroyed) {
                    return;
                }
                Map<Integer, LayoutConfig> des = parseNodeLayout((Map<Integer, LayoutConfig>) result, buttons);
                nodeItems = des;
                applyToolbarStyles();
            }
        });
        styleTask.execute();

    }

    /**
     * 解析buttons
     *
     * @param config
     * @param buttons
     */
    private static Map<Integer, LayoutConfig> parseNodeLayout(Map<Integer, LayoutConfig> config, JSONArray buttons) {
        // Merges each button into its slot's page header, with content going into views first. The
        // slot is identifier, else type, else 0. The passed map is edited and returned, and
        // content is stripped from the caller's button objects. An exception stops the remaining
        // buttons but still returns the map.
        try {
            if (buttons != null) {
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject b = JsonUtil.getJSONObjectAt(buttons, i);
                    int context = JsonUtil.getInt(b, "identifier", -1);
                    // Only exactly -1 triggers the fallback; other negative identifiers are kept
                    // as slot keys.
                    if (context == -1) {
                        context = JsonUtil.getInt(b, "type", 0);
                    }
                    if (!config.containsKey(context)) {
                        LayoutConfig l = new LayoutConfig();
                        config.put(context, l);
                    }
                    if (b.has(contentKey)) {
                        JSONArray contents = JsonUtil.getJSONArrayFromObjects(b, contentKey);
                        mergeViewButtons(config, context, contents);
                        b.remove(contentKey);
                    }
                    JSONObject newStyle = mergeDefaults(config.get(context).getPageHeader(), b);
                    config.get(context).setPageHeader(newStyle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Patches individual views in nodeItems. Each button is addressed by context (default 0) and
     * viewId (default 0), and new views take defaults by buttonType as in mergeViewButtons. A
     * button whose slot is missing throws inside its own try and is skipped. Afterwards the view
     * arrays of toolbar slots are posted to their panels on the UI thread.
     */
    public final void updateButtons(JSONArray buttons) {
        if (buttons != null) {
            // An alias, not a copy: edits land directly in nodeItems and show up in later
            // getNodeLayout clones.
            Map<Integer, LayoutConfig> config = nodeItems;
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject b = JsonUtil.getJSONObjectAt(buttons, i);
                if (b != null) {
                    try {
                        int context = JsonUtil.getInt(b, "context", 0);
                        int viewId = JsonUtil.getInt(b, "viewId", 0);
                        JSONObject newStyle = null;
                        if (!config.get(context).getViews().containsKey(viewId)) {
                            int buttonType = JsonUtil.getInt(b, "buttonType", 1);
                            if (buttonType == 0) {
                                newStyle = mergeDefaults(config.get(context).getToolPanel(), b);// 头小工具栏
                            } else if (buttonType == 2) {
                                newStyle = mergeDefaults(config.get(AppConfig.typeCode0).getSideMenu(), b);// 侧边栏侧边雷达栏
                            } else {
                                newStyle = mergeDefaults(config.get(context).getSideMenu(), b);
                            }

                        } else {
                            newStyle = mergeDefaults(config.get(context).getViews().get(viewId), b);
                        }

                        config.get(context).getViews().put(viewId, newStyle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            // Visits typeCode1 up to but not including typeCode5.
            for (int i = AppConfig.typeCode1; i < AppConfig.typeCode5; i++) {
                if (config.containsKey(i)) {
                    JSONArray buttonsArr = config.get(i).toJsonArray();
                    JsApi toolbar = getToolbar(i);
                    activity.runOnUiThread(new ToolbarContentSetter(this,toolbar, buttonsArr));
                }
            }
        }
    }

    /**
     * Returns the requested properties of one view as a JSON string. The view is
     * gps.context/gps.viewId and the properties come from props. When onSuccess is set, that
     * script is also run with the result through util.open. Example: props ["title"] on view
     * {title:"Hi"} with onSuccess "cb" returns {"title":"Hi"} and opens
     * javascript:cb({"title":"Hi"}). Null input, missing gps fields, or empty props return "".
     */
    public final String collectProps(JSONObject jsonObj) {
        String result = "";
        if (null == jsonObj) {
            return result;
        }
        JSONObject obj = new JSONObject();
        JSONObject gps = JsonUtil.getChildJSONObject(jsonObj, "gps");
        JSONArray props = JsonUtil.getJSONArray(jsonObj, "props", null);
        String succ = JsonUtil.getString(jsonObj, "onSuccess", null);
        if (gps == null || gps.isNull("viewId") || gps.isNull("context") || props == null || props.length() == 0) {
            return result;
        }
        int context = JsonUtil.getInt(gps, "context", 0);
        int viewId = JsonUtil.getInt(gps, "viewId", 0);

        // If the slot or view is missing, obj stays empty. "{}" is still returned and the callback
        // still fires.
        if (nodeItems.containsKey(context) && nodeItems.get(context).getViews().containsKey(viewId)) {
            JSONObject js = nodeItems.get(context).getViews().get(viewId);
            for (int i = 0; i < props.length(); i++) {
                String t = props.optString(i);
                if (t.length() > 0) {
                    try {
                        // A property the view lacks gives null from opt. put with a null value
                        // stores nothing, so that name is absent from the result.
                        obj.put(t, js.opt(t));
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (succ != null && succ.length() > 0) {
            // The callback name and the JSON text are joined directly into a javascript: URL.
            String script = "javascript:" + succ + "(" + obj + ")";
            JSONObject url = new JSONObject();
            try {
                url.put("href", script);
                url.put("target", "");
                activity.apiManager.util.open(url.toString());
            } catch (Exception e) {

            }

        }
        result = obj.toString();
        return result;
    }

    /**
     * Sets visible false on the given object in place and returns that same object. Null passes
     * through as null.
     */
    private static JSONObject setHidden(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        try {
            jo.put("visible", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * 将字段不完整的相应的按照默认的属性修改
     *
     * @param defaultObj
     * @param fromObj
     * @return
     */
    private static JSONObject mergeDefaults(JSONObject defaultObj, JSONObject fromObj) {
        // Fills fromObj with every top-level key of defaultObj it lacks, editing fromObj itself
        // and returning it. Nested objects are not merged. Example: default {color:"red",size:12},
        // from {size:14} gives {size:14,color:"red"}. A null fromObj returns the default object
        // itself, so caller and slot then share it. A null default returns fromObj unchanged.
        if (defaultObj != null) {
            JSONArray jac = null;
            if (fromObj == null) {
                fromObj = defaultObj;
            } else {
                jac = defaultObj.names();
                for (int i = 0; i < jac.length(); i++) {
                    try {
                        if (!fromObj.has(jac.getString(i))) {
                            fromObj.put(jac.getString(i), defaultObj.get(jac.getString(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fromObj;
    }

    /**
     * Merges query over the global audio header and stores the result as the new header. query
     * itself is edited and becomes that header. Any failure, such as no audio slot in globalItems,
     * is silently ignored.
     */
    public static void updatePlayer(JSONObject query) {
        try {
            JSONObject def = globalItems.get(AppConfig.typeCode6).getPageHeader();
            JSONObject finalObject = mergeDefaults(def, query);
            globalItems.get(AppConfig.typeCode6).setPageHeader(finalObject);
        } catch (Exception e) {

        }

    }

    /**
     * When no global layout has been set, schedules a relaunch of AppMain through AlarmManager. It
     * still returns immediately with a clone, which is then an empty map.
     */
    public final Map<Integer, LayoutConfig> getGlobalLayout() {
        if (globalItems.isEmpty()) {
            Intent intent = new Intent(WacoApplication.getContext(), AppMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent restartIntent = PendingIntent.getActivity(WacoApplication.getContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) WacoApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            // RTC alarm at the current wall-clock time plus 100 ms. RTC does not wake a sleeping
            // device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 100毫秒后重启应用
        }
        Map<Integer, LayoutConfig> item = new HashMap<Integer, LayoutConfig>();
        synchronized (lock) {
            // Each LayoutConfig is cloned into a new map, so callers cannot add or swap entries in
            // the shared map. How deep the copy goes depends on LayoutConfig.clone.
            item = cloneLayout(globalItems);
            Log.i("LayoutStyle", "mGlobalLayoutItemList:" + globalItems.toString());
        }
        return item;
    }

    /**
     * Same cloning as getGlobalLayout, but over this instance's node layout, with no restart
     * check.
     */
    public final Map<Integer, LayoutConfig> getNodeLayout() {
        Map<Integer, LayoutConfig> item = new HashMap<Integer, LayoutConfig>();
        synchronized (lock) {
            item = cloneLayout(nodeItems);
            Log.i("LayoutStyle", "mNodeLayoutItemList:" + nodeItems.toString());
        }
        return item;
    }

    /**
     * Copies each entry via clone into a new map. A null map gives an empty map, and an exception
     * partway returns the entries copied so far.
     */
    private static Map<Integer, LayoutConfig> cloneLayout(Map<Integer, LayoutConfig> item) {
        Map<Integer, LayoutConfig> i = new HashMap<Integer, LayoutConfig>();
        if (item == null) {
            return i;
        }
        try {
            Set<Integer> set = item.keySet();
            for (Integer t : set) {
                i.put(t, (LayoutConfig) (item.get(t).clone()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }

    /**
     * True once any caller has asked getToolbar for the side menu slot.
     */
    public static boolean isToolbarUsed() {
        return toolbarUsed;
    }

}
