/*
 * Connects a WebView page to native login, payment, QQ and Sina OAuth sign-in, and SMS
 * verification, and reports every result back by running JavaScript through mBrowserDiv. login and
 * pay save the page's callback name in mCallbackFunString. onActivityResult then turns request
 * code 200 (login) or 199 (pay) into a JSON object, passes it to that callback and clears the
 * name. showQQAuth and showSinaAuth post messages to handler; its OAuth listeners fill the public
 * profile fields and send message 1, which passes those fields to the page's login function.
 * getSMSDate creates a code, sends it through SmsRequestTask and reports to the page's
 * saveradomcookies function.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.sdk.UserApi;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.PostFormTask;
import com.obvanex.appcloud.network.SmsRequestTask;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AssetConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both login and pay write to the same callback slot, so when the two overlap, the later call's
 * name is the one onActivityResult answers.
 */
public class User_API extends BaseApi {

    public static String TAG = "UserApi";
    /**
     * Returned by getInterfaceName as the name this bridge is registered under.
     */
    public static String INTERFACE_NAME = "userapi";

    /**
     * Always returns null, so this bridge supplies no inherited JsApi.
     */
    public JsApi getInheritInterface(WebView w) {
        return null;
    }

    /**
     * Always returns null, like getInheritInterface.
     */
    public JsApi getNewInterface(WebView w) {
        return null;
    }

    /**
     * Name of the page's JavaScript function that receives the next login or pay result; null
     * means no callback is pending and results are only logged or toasted.
     */
    private String mCallbackFunString = null;

    public User_API(AppcloudActivity activity) {
        super(activity);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Set while a login attempt is in progress, so repeat calls to login are ignored until
     * onActivityResult or a failure clears it.
     */
    private boolean mPreparing = false;

    /**
     * Runs UserApi.loginUac on a new thread so the caller returns at once; the result comes later
     * through onActivityResult with request code 200.
     */
    public void login(final String phone, final String password, final String extra, String callback) {
        if (AppConfig.debugMode)
            Toast.makeText(mActivity, "login()", Toast.LENGTH_SHORT).show();
        // An ignored repeat call also leaves mCallbackFunString unchanged, so the first caller's
        // callback stays in place.
        if (mPreparing)
            return;
        mCallbackFunString = callback;
        mPreparing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A false return or an exception clears the flag at once; a true return keeps
                    // it set until onActivityResult clears it.
                    if (!UserApi.loginUac(mActivity, phone, password, extra)) {
                        mPreparing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mPreparing = false;
                }
            }
        }).start();
    }

    /**
     * Starts a payment through UserApi.payReq on the calling thread; a result of true means the
     * outcome arrives later in onActivityResult with request code 199.
     */
    public void pay(String appid, String bizId, String name, String price, String orderId, String description, String requestId, String memo, String terminalID, String merchantName, String token, String payType, boolean debugMode, String callback) {
        Log.i(TAG, "call pay()");
        mCallbackFunString = callback;
        int resId = 0;
        // resId stays 0 unless debugMode is set, in which case the bundled raw resource is passed
        // to payReq.
        if (debugMode) {
            resId = R.raw.bestpayclientlite;
        }
        boolean result = false;
        try {
            // Every exception is caught and logged, so any failure leaves result false and takes
            // the error path below.
            result = UserApi.payReq(appid, bizId, name, mActivity, price, orderId, description, requestId, memo, terminalID, merchantName, token, payType, resId);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MusicException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failure is reported to the page as {"type":0,"state":0,"description":...}; type 0 marks
        // this as a failure to open the payment page, unlike the type 1 result from
        // onActivityResult.
        if (!result) {
            Toast.makeText(mActivity, "打开支付页面失败，请检查网络", Toast.LENGTH_SHORT).show();
            JSONObject jso = new JSONObject();
            try {
                jso.put("type", 0);
                jso.put("state", 0);
                jso.put("description", "打开支付页面失败，请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The callback name is not cleared here, so a later onActivityResult for code 199
            // would still reach it.
            if (mCallbackFunString != null) {
                mBrowserDiv.runScript(AppConfig.javascriptScheme + mCallbackFunString + "(" + jso.toString() + ")");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result ends a pending login, even one whose request code this method does
        // not handle.
        mPreparing = false;
        JSONObject jso;
        // Login result: the page gets {"ticket":...,"state":1 or 0,"appid":...}.
        if (requestCode == 200) {
            String res;
            boolean ok = true;
            String ticket = "";
            // With no Intent, ticket stays "" and state becomes 0. With an Intent, state is 1 even
            // when it holds no "Ticket" extra, in which case ticket is null.
            if (data != null) {
                ticket = data.getStringExtra("Ticket");
            } else {
                ok = false;
            }
            jso = new JSONObject();
            try {
                jso.put("ticket", ticket);
                jso.put("state", ok ? 1 : 0);
                jso.put("appid", AssetConfig.getInstance(mActivity).getAppId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            res = jso.toString();
            Log.i(TAG, "login result:" + res);
            if (AppConfig.debugMode)
                Toast.makeText(mActivity, "callback:" + mCallbackFunString + res, Toast.LENGTH_SHORT).show();
            // The name is cleared after one use, so a second result for the same request reaches
            // no callback.
            if (mCallbackFunString != null) {
                mBrowserDiv.runScript(AppConfig.javascriptScheme + mCallbackFunString + "(" + res + ")");
                mCallbackFunString = null;
            }
        } else if (requestCode == 199) {
            String msg;

            // Maps pay result codes 0 to 5 to user messages, with any other code shown as a data
            // error. For example, resultCode 2 shows the user-cancelled text and sends
            // {"type":1,"state":2}.
            if (resultCode == 0) {
                msg = "支付成功";
            } else if (resultCode == 1) {
                msg = "支付请求发送成功";
            } else if (resultCode == 2) {
                msg = "用户取消操作";
            } else if (resultCode == 3) {
                msg = "未完成支付，订购已取消";
            } else if (resultCode == 4) {
                msg = "支付失败，内部异常";
            } else if (resultCode == 5) {
                msg = "支付情况未知";
            } else {
                msg = "数据错误";
            }
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            String res;
            jso = new JSONObject();
            try {
                // state carries the raw resultCode, not the message, so the page must read the
                // same 0 to 5 code table.
                jso.put("type", 1);
                jso.put("state", resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            res = jso.toString();
            Log.i(TAG, mCallbackFunString + "(" + res + ")");
            if (mCallbackFunString != null) {
                mBrowserDiv.runScript(AppConfig.javascriptScheme + mCallbackFunString + "(" + res + ")");
                mCallbackFunString = null;
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Self reference kept as a field; it is not used in this class.
     */
    private User_API mUser_API = this;
    private String qqid;
    private String qqKey;
    /**
     * Profile of the last OAuth sign-in, filled by the QQ or Sina listeners and read by handler
     * case 1. sex is "1" by default and "0" for female.
     */
    public String username = "", logo = "", account = "", user_type = "", email = "", sex = "1", telphone = "", pwd = "", access_token = "";
    /**
     * Social SDK service for the "com.umeng.login" descriptor, shared by both the QQ and Sina
     * flows.
     */
    UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.login");
    /**
     * Uses the no-argument Handler constructor, which binds to the looper of the thread that
     * builds this object. Messages 100 and 200 start QQ and Sina OAuth, and message 1 sends the
     * collected profile to the page.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("temp", "post user info user_type= " + user_type + "  account=" + account + "  username=" + username + "  logo=" + logo + "  email=" + email + "  sex=" + sex);
                    // logo is URL-encoded in place rather than passed through escapeJs, so each
                    // case-1 message encodes the current value once more.
                    logo = URLEncoder.encode(logo);
                    // Calls the page's login(appid, '2', telphone, pwd, user_type, logo, email,
                    // sex, username, access_token); every value except logo is escaped for a
                    // single-quoted literal.
                    mBrowserDiv.runScript("javascript:login('" + escapeJs(AssetConfig.getInstance(mActivity).getAppId()) + "','2','" + escapeJs(telphone) + "','" + escapeJs(pwd) + "','" + escapeJs(user_type) + "','" + logo + "','" + escapeJs(email) + "','"
                            + escapeJs(sex) + "','" + escapeJs(username) + "','" + escapeJs(access_token) + "')");
                    break;
                case 100:

                    // Stops before any SDK setup if the QQ client package is missing.
                    if (!AppConfig.isPackageInstalled(mActivity, "com.tencent.mobileqq")) {
                        Toast.makeText(mActivity, "未安装QQ客户端", 1500).show();
                        return;
                    }

                    // The QQ app id and key come from the application's meta-data entries
                    // "qqappid" and "qqappkey".
                    ApplicationInfo appInfo = null;
                    try {
                        appInfo = mActivity.getPackageManager().getApplicationInfo(
                                mActivity.getPackageName(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, "获取APP Key出错!", 1000).show();
                        return;
                    }

                    qqid = appInfo.metaData.getString("qqappid");
                    qqKey = appInfo.metaData.getString("qqappkey");

                    // Registers QQ SSO with the SDK before doOauthVerify so the QQ platform can be
                    // used.
                    UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, qqid, qqKey);
                    qqSsoHandler.addToSocialSDK();

                    socialService.doOauthVerify(mActivity, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA platform) {
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA platform) {
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA platform) {
                            // A result counts as success only with a non-empty "uid"; the start,
                            // error and cancel callbacks do nothing, so those outcomes are silent.
                            if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                                final String accessToken = value.getString("access_token");
                                final String uid = value.getString("uid");
                                Log.i(TAG, "uid = " + uid);
                                access_token = accessToken;
                                // access_token, the app id as oauth_consumer_key, and uid as
                                // openid are posted to the QQ user info endpoint.
                                final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                                postParams.add(new BasicNameValuePair("access_token", accessToken));
                                postParams.add(new BasicNameValuePair("oauth_consumer_key", qqid));
                                postParams.add(new BasicNameValuePair("openid", uid));
                                new PostFormTask(mActivity, postParams, new AsyncCallbacks.ResultCallback() {
                                    @Override
                                    public void onResult(Object response, Object fullUrl) {
                                        Log.i(TAG, "qq  json = " + response);
                                        // An empty or null response, or JSON missing any of the
                                        // read keys, shows the authorisation-failed toast and
                                        // sends no message 1.
                                        if (response != null && !response.toString().equals("")) {
                                            JSONObject json;
                                            try {
                                                json = new JSONObject(response.toString());
                                                // QQ sign-ins use user_type "4" and store the openid
                                                // as both telphone and account.
                                                user_type = "4";
                                                telphone = "" + uid;
                                                account = uid;
                                                username = json.getString("nickname");
                                                logo = json.getString("figureurl_qq_2");
                                                String gender = json.getString("gender");
                                                // QQ reports gender as text: "女" gives sex "0", and
                                                // any other value gives "1".
                                                sex = "1";
                                                if (gender.equals("女"))
                                                    sex = "0";
                                                // The profile goes to the page through handler
                                                // message 1, not by calling runScript here.
                                                Message msg = new Message();
                                                msg.what = 1;
                                                handler.sendMessage(msg);

                                            } catch (JSONException e) {
                                                Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }

                                        } else
                                            Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();
                                    }
                                }).execute(new String[]{"https://graph.qq.com/user/get_user_info"});
                            } else
                                Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                        }
                    });
                    break;
                // The Sina flow has no client-install check; an exception thrown while starting it
                // shows an error toast.
                case 200:
                    try {
                        socialService.doOauthVerify(mActivity, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {
                            }

                            @Override
                            public void onError(SocializeException e, SHARE_MEDIA platform) {

                            }

                            @Override
                            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                                    // Sina's token is read from the "access_key" key, while QQ's
                                    // comes from "access_token".
                                    final String accessToken = value.getString("access_key");
                                    final String uid = value.getString("uid");
                                    Log.i(TAG, "uid = " + uid);
                                    access_token = accessToken;
                                    // The user details come from the social SDK's stored accounts,
                                    // not from a separate HTTP request.
                                    socialService.getUserInfo(mActivity, new SocializeListeners.FetchUserListener() {
                                        private String gender;

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onComplete(int status, SocializeUser user) {
                                            // Only the first linked account is read; status is not
                                            // checked before use.
                                            List<SnsAccount> mAccounts = user.mAccounts;
                                            String icon = mAccounts.get(0).getAccountIconUrl();
                                            gender = mAccounts.get(0).getGender().name();
                                            // Sina reports gender as an enum name: "FEMALE" gives
                                            // sex "0", and anything else gives "1".
                                            sex = "1";
                                            if (gender.equals("FEMALE"))
                                                sex = "0";
                                            username = mAccounts.get(0).getUserName();
                                            // Sina sign-ins use user_type "3" and store the
                                            // account usid as both telphone and account.
                                            user_type = "3";
                                            telphone = "" + mAccounts.get(0).getUsid();
                                            if (icon.equals(""))
                                                logo = "";
                                            else
                                                logo = "" + icon;
                                            account = mAccounts.get(0).getUsid();
                                            Message msg = new Message();
                                            msg.what = 1;
                                            handler.sendMessage(msg);
                                        }
                                    });
                                } else {
                                    Toast.makeText(mActivity, "授权失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform) {
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(mActivity, "打开出错", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only posts message 200, so the Sina flow runs on the handler's thread whichever thread calls
     * this.
     */
    public void showSinaAuth() {
        handler.sendEmptyMessage(200);
    }

    /**
     * Posts message 100, which starts the QQ flow on the handler's thread.
     */
    public void showQQAuth() {
        handler.sendEmptyMessage(100);
    }

    /**
     * Makes a six-digit code, asks the server at url to send it with templateID, and then has the
     * page store the send details.
     */
    public void getSMSDate(final String appid, final String number, final String url, final String templateID, final String cookieKey) {
        final String code;
        // Six-digit verification code sent by SMS
        SecureRandom random = new SecureRandom();
        String digits = "";
        // Digits are appended as text, so leading zeros are kept. For example, draws 0,3,9,1,5,2
        // give "039152", and the loop always stops at exactly six characters.
        while (digits.length() < 6)
            digits = digits + random.nextInt(10);
        code = digits;
        Log.i("temp", "appid=" + appid + "  number=" + number + "  templateID=" + templateID + "  url=" + url);

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("mobile", number));
        postParams.add(new BasicNameValuePair("templateId", templateID));
        // The code is sent as the JSON template parameter {"randcode":"…"}, so the SMS template
        // must expect that key.
        postParams.add(new BasicNameValuePair("templateParam", "{\"randcode\":\"" + code + "\"}"));
        // The code itself is passed to SmsRequestTask along with the form fields.
        new SmsRequestTask(mActivity, code, postParams, new AsyncCallbacks.ResultCallback() {
            @Override
            public void onResult(Object response, Object fullUrl) {
                Log.i("temp", " get number result = " + response.toString());
                // Milliseconds since the epoch at the time the response arrives, passed to the
                // page as the send timestamp.
                long second = System.currentTimeMillis();
                // Passes appid, number, the requested URL, the timestamp and cookieKey to the
                // page's saveradomcookies function; the code itself is not sent to the page.
                mBrowserDiv.runScript("javascript:saveradomcookies('" + appid + "','" + number + "','" + fullUrl + "','" + second + "','" + cookieKey + "')");
            }
        }).execute(new String[]{url});
    }
}
