/*
 * Persists key/value pairs in one private SharedPreferences file named after the app package.
 * Typed put methods write one key and commit synchronously, and typed getters read with a default
 * supplied by the caller. A "special" group is kept as a single JSON object string under
 * SPECIALKEY. putSpecial and removeSpecial read that string, parse it, change one member and write
 * the whole string back, while removeAllSpecial deletes the key outright. A boolean written under
 * the key "push_message" goes to PushService instead of this file.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.PushService;
import com.obvanex.appcloud.core.appui.clazz.JsApi;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPreference_API extends BaseApi {

    private String TAG = LocalPreference_API.class.getSimpleName();
    public static String INTERFACE_NAME = "localpreferece";
    public static String SPECIALKEY = "special_key";

    /**
     * Field initializers run after the BaseApi constructor returns, so getCtx() is usable here.
     * The file name is the prefix followed by the package name.
     */
    private String instanceName = "localpreferece_" + getCtx().getPackageName();

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    public LocalPreference_API(AppcloudActivity activity) {
        super(activity);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    public void putInt(String key, int value) {
        // commit() writes before returning. Every put and remove method below repeats this open,
        // edit, commit sequence.
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putFloat(String key, float value) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        // The match ignores case, so "Push_Message" also goes to PushService.setPushEnabled and is
        // not stored here. getBoolean on that key reads only this file, not the push setting.
        if ("push_message".equalsIgnoreCase(key)) {
            PushService.setPushEnabled(mActivity, value);
        } else {
            SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public void putString(String key, String value) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putSpecial(String key, String value) {
        try {
            SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
            String specials = settings.getString(SPECIALKEY, "");
            JSONObject strJson = null;
            // A missing stored value starts a new empty object. A stored string that is not valid
            // JSON throws JSONException, which is caught below, and the stored value is left
            // unchanged.
            if ("".equals(specials)) {
                strJson = new JSONObject();
            } else {
                strJson = new JSONObject(specials);
            }
            // Both branches perform the same put, so the key ends up holding value either way. For
            // example, stored {"a":"1"} with putSpecial("a","2") becomes {"a":"2"}.
            if (!strJson.has(key)) {
                strJson.put(key, value);
            } else if (strJson.has(key) && !value.equals(strJson.get(key))) {
                strJson.put(key, value);
            }
            // The full JSON text is written back even when the member was already equal to value.
            SharedPreferences.Editor speEditor = settings.edit();
            speEditor.putString(SPECIALKEY, strJson.toString());
            speEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeSpecial(String key) {
        try {
            SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
            String specials = settings.getString(SPECIALKEY, "");
            JSONObject strJson = null;
            if ("".equals(specials)) {
                strJson = new JSONObject();
            } else {
                strJson = new JSONObject(specials);
            }
            // Removing an absent key changes nothing, but the object is still written back. A
            // group that was never stored therefore becomes "{}".
            if (strJson.has(key)) {
                strJson.remove(key);
            }
            SharedPreferences.Editor speEditor = settings.edit();
            speEditor.putString(SPECIALKEY, strJson.toString());
            speEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeAllSpecial() {
        // Deletes the whole JSON string in one step without parsing it; getSpecial then returns
        // its empty default.
        this.remove(SPECIALKEY);
    }

    public void remove(String key) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor speEditor = settings.edit();
        speEditor.remove(key);
        speEditor.commit();
    }

    /**
     * The getters throw ClassCastException if the key was stored with a different type, for
     * example reading with getInt a value written by putString.
     */
    public int getInt(String key, int defaultValue) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    /**
     * defaultValue must be non-null. It is unboxed to a float before the call, so a null default
     * throws NullPointerException even when the key exists. getLong below works the same way.
     */
    public float getFloat(String key, Float defaultValue) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        return settings.getFloat(key, defaultValue);
    }

    public long getLong(String key, Long defaultValue) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Returns the raw JSON text of the special group, not a parsed object, or an empty string if
     * none is stored.
     */
    public String getSpecial() {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        return settings.getString(SPECIALKEY, "");
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences settings = getCtx().getSharedPreferences(instanceName, Activity.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

}
