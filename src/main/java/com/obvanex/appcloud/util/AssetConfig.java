/*
 * Reads key=value lines from a named assets file into a table, then builds the service root, base
 * path and home URL from those entries. getInstance creates the single instance on its first call:
 * it loads the file and caches the domain extracted from root_path. Later calls return that
 * instance and ignore their context. If the file cannot be opened or read, the table keeps only
 * the lines read before the failure and a toast names the missing file for five seconds. Getters
 * for absent keys then see null.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import com.obvanex.appcloud.core.popup.TipToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 描述:
 * 读取assets目录中的配置文件
 */
public final class AssetConfig {

    private static AssetConfig instance;


    private Hashtable<String, String> config;

    /**
     * 当前版本的根域名。
     */
    private String encodedRoot = null;

    private String customUrl = null;


    private AssetConfig(Context pCtx) {
        this.loadConfig(pCtx);
    }

    /*
     * 获得唯一实例对象
     */

    public static AssetConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AssetConfig(context);
            instance.encodedRoot = UrlUtils.extractDomain(instance.getRootPath());
        }
        return instance;
    }

    public String getEncodedRoot() {
        return this.encodedRoot;
    }

    public void setCustomUrl(String pCustomUrl) {
        this.customUrl = pCustomUrl;
    }

    /*
     * 加载配置文件
     */
    private void loadConfig(Context context) {
        this.config = new Hashtable<String, String>();
        InputStream is = null;
        // 尝试加载配置文件
        try {
            is = context.getAssets().open(AppConfig.configName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String item = null;
            while ((item = br.readLine()) != null) {
                // The line is split at the first '=' only, so "a=b=c" gives key "a" and value
                // "b=c". Lines with no '=' are skipped.
                String[] obj = item.split("=", 2);
                if (obj.length < 2) {continue;}
                String key = obj[0].trim(), value = obj[1].trim();
                // Keys or values that are blank after trimming are dropped. For a repeated key,
                // put replaces the earlier entry, so the last line wins.
                if (key.length() > 0 && value.length() > 0) {
                    if (this.config.contains(key)) {
                        this.config.remove(key);
                    }
                    this.config.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TipToast tip = new TipToast(context);
            tip.showFor("没有找到配置文件:" + AppConfig.configName, 5000);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 获得资源基础路径
     */
    public String getBasePath() {
        // root_path, the global layout path and app_id are joined with no separator added, so each
        // part must carry its own slashes.
        return this.config.get("root_path") + AppConfig.globalLayoutPath
               + getAppId();
    }

    /*
     * 获得服务路径
     */
    public String getRootPath() {
        return this.config.get("root_path");
    }

    /*
     * 获得应用ID
     */
    public String getAppId() {
        return this.config.get("app_id");
    }

    /*
     * 获得应用入口页url;如果设置了自定义url，则使用它，否则使用配置文件 注意，如果设置了自定义的url，后面就不会自动追加yixinuserid等信息了，需要自己加上
     */
    public String getHomeUrl() {
        // A non-empty custom URL is returned as is, with no appid or yixinuserid query added.
        if (null != this.customUrl && this.customUrl.length() > 0) {
            return this.customUrl;
        }
        String yixinUserId = this.config.get("yixinuserid");
        // Example: root_path "r/", home_page "index" and app_id "7" give "r/index?appid=7".
        // "&yixinuserid=U" is appended only when that key has a non-empty value.
        String url = this.config.get("root_path") + this.config.get("home_page") + "?appid="
                     + this.getAppId() + (UrlUtils.isNotEmpty(yixinUserId) ? "&yixinuserid=" + yixinUserId : "");
        return url;
    }

    /**
     * Returns the live table, so changes made by callers affect later getter results.
     */
    public Hashtable<String, String> getConfig() {
        return this.config;
    }
}
