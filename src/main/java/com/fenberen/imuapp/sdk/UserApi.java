/*
 * Static client calls for a music service. Most methods build an ampersand-joined query string
 * from their arguments and from state held in MusicApplication, optionally sign part of it with an
 * HMAC, send it through HttpRequest and return the raw response text to the caller. The two login
 * methods write identity fields into MusicApplication and store the parsed user on success, and
 * later calls read ProductType from that shared state, so login is expected to run first.
 * startComputeMediaFlux and endComputeMediaFlux share a stored byte-count baseline, and the end
 * call reports through doAccess. Payment, UAC login and the share dialog launch activities for a
 * result with request codes 199, 200 and 198. The WX share methods keep the created IWXAPI and the
 * dialog's launching Activity in static fields.
 */
package com.fenberen.imuapp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.fenberen.imuapp.activity.WXShareDialogActivity;
import com.fenberen.imuapp.activity.WebViewActivity;
import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.IdentifiedData;
import com.fenberen.imuapp.model.PayRequest;
import com.fenberen.imuapp.model.ResultMessage;
import com.fenberen.imuapp.model.ShareObject;
import com.fenberen.imuapp.utils.HttpRequest;
import com.fenberen.imuapp.utils.LogUtil;
import com.fenberen.imuapp.utils.Signature;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class UserApi {
	
	/**
	 * Action codes 0 to 5. feedback sends its actionId argument as the Action parameter exactly as
	 * given, without checking it against these values.
	 */
	public static final int FEEDBACK_ACTION_FAVORITES = 0;
	public static final int FEEDBACK_ACTION_TRASH = 1;
	public static final int FEEDBACK_ACTION_NEXT = 2;
	public static final int FEEDBACK_ACTION_PREV = 3;
	public static final int FEEDBACK_ACTION_PLAYING = 4;
	public static final int FEEDBACK_ACTION_PLAYED = 5;
	
	/**
	 * 登录接口
	 * @param imsi
	 * 		IMSI
	 * @param productType
	 * 		产品标识
	 * @param source
	 * 		渠道
	 * @param version
	 * 		版本
	 * @param secretKey
	 * 		密钥
	 */
	public static String login(String imsi, String productType, String source, String version, String secretKey)
	throws IOException{
			// System properties are loaded lazily on first use. A failure here is only printed, so
			// the login still goes ahead and MusicApplication.getProperties() may still be null
			// afterwards.
			try {
				if(MusicApplication.getProperties() == null){
					SystemApi.querySystemProperties();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Shared state is written before the request is sent, so it changes even if the
			// request fails or the server rejects the login. This overload always stores account
			// type "0".
			MusicApplication.setImsi(imsi);
			MusicApplication.setAccountType("0");
			MusicApplication.setSource(source);
			MusicApplication.setProductType(productType);
			MusicApplication.setVersion(version);
			long timestamp = System.currentTimeMillis();
			// The signed text joins IMSI, timestamp, the fixed client type 1 and the product type
			// with "__". For example, IMSI "A", time 1000 and product "P" give "A__1000__1__P".
			// The same timestamp value is sent below, so the server can rebuild the same text.
			String content = imsi + "__" + timestamp + "__" + 1
					+ "__" + productType;
			String digest = "";
			// If HMAC computation throws, the error is printed and the empty digest is sent as
			// Sig.
			try {
				digest = Signature.calculateRFC2104HMAC(content, secretKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only DeviceType and Sig are URL-encoded here. The other values are appended as
			// given.
			StringBuffer buffer = new StringBuffer();
			buffer.append("IMSI=" + imsi + "&");
			buffer.append("Timestamp=" + timestamp + "&");
			buffer.append("Source=" + source + "&");
			buffer.append("ClientType=1&");
			buffer.append("ProductType=" + productType + "&");
			buffer.append("Version=" + version + "&");
			buffer.append("DeviceType=" + URLEncoder.encode(Build.MODEL) + "&");
			buffer.append("Sig=" + URLEncoder.encode(digest));
			// The response text is returned unchanged, whether or not login succeeded. The parsing
			// below only decides whether a user is stored.
			String result = HttpRequest.HttpRequest4String("Login?",
					buffer.toString(), true);
			try {
				JSONObject json = new JSONObject(result);
				// A response whose exId field is absent or null counts as success. JSON parse
				// errors are printed and the raw result is still returned.
				if (json.isNull("exId")) {// 登录成功
					MusicApplication.setUser(JsonPaser.parseUser(json));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
	}
	
	/**
	 * 第三方登录接口
	 * @param account
	 * 		第三方id
	 * @param accountType
	 * 		第三方类型
	 * @param productType
	 * 		产品标识
	 * @param imsi
	 * 		IMSI
	 * @param source
	 * 		渠道
	 * @param version
	 * 		版本
	 */
	public static String login(String account, String accountType, String productType, String imsi, String source, String version)
			throws IOException {
		// The properties are loaded lazily as in the IMSI login, and failures are only printed.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This overload also stores the caller's account and account type, which the IMSI login
		// does not.
		MusicApplication.setImsi(imsi);
		MusicApplication.setAccountType(accountType);
		MusicApplication.setAccount(account);
		MusicApplication.setSource(source);
		MusicApplication.setVersion(version);
		MusicApplication.setProductType(productType);
		long timestamp = System.currentTimeMillis();
		// No signature is computed for third-party login. Source is stored in MusicApplication but
		// is not sent in this request.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Id=" + account + "&");
		buffer.append("Timestamp=" + timestamp + "&");
		buffer.append("ThirdPartyType=" + accountType + "&");
		buffer.append("IMSI=" + imsi + "&");
		buffer.append("ClientType=1&");
		buffer.append("ProductType=" + productType + "&");
		buffer.append("Version=" + version + "&");
		buffer.append("DeviceType=" + URLEncoder.encode(Build.MODEL));
		String result = HttpRequest.HttpRequest4String(
				"LoginForThirdParty?", buffer.toString(), true);
		// The success rule is the same as in the IMSI login: no non-null exId means the parsed
		// user is stored.
		try {
			JSONObject json = new JSONObject(result);
			if (json.isNull("exId")) {// 登录成功
				MusicApplication.setUser(JsonPaser.parseUser(json));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 行为反馈
	 */
	public static String feedback(int userId, int channelId, int songId,
			String currentTime, int styleId, int actionId, String imsi,
			String area, String songName, String artistName, double longitude,
			double latitude) throws IOException, MusicException {
		// styleId is sent as PreTrackId. Title and Creator are URL-encoded, and a null name
		// becomes an empty value.
		StringBuffer buffer = new StringBuffer();
		buffer.append("UserId=" + userId + "&");
		buffer.append("RadioId=" + channelId + "&");
		buffer.append("TrackId=" + songId + "&");
		buffer.append("PlayedTime=" + currentTime + "&");
		buffer.append("PreTrackId=" + styleId + "&");
		buffer.append("Action=" + actionId + "&");
		buffer.append("IMSI=" + imsi + "&");
		buffer.append("CellID=" + area + "&");
		buffer.append("Title=" + (songName == null ? "" : URLEncoder.encode(songName)) + "&");
		buffer.append("Creator=" + (artistName == null ? "" : URLEncoder.encode(artistName)) + "&");
		// Coordinates are sent only when both are nonzero. If either one is 0, both go out as 0;
		// for example, longitude 12.5 with latitude 0 sends X=0&Y=0.
		if(longitude != 0 && latitude != 0){
			buffer.append("Y=" + latitude + "&X=" + longitude + "&");
		}else{
			buffer.append("X=0&Y=0&");
		}
		buffer.append("ClientType=1&");
		// ProductType is read from the value the login methods stored in MusicApplication.
		buffer.append("ProductType=" + MusicApplication.getProductType());
		String result = HttpRequest.HttpRequest4String("auth.do?cmd=actionFeedback&",
				buffer.toString(), false);
		return result;
	}
	
	/**
	 * 添加到我喜欢的歌曲
	 */
	public static String addToFavorite(int userId,int songId)
			throws IOException, MusicException {
		// Adding and removing a favourite differ only in the cmd value in the path.
		StringBuffer buffer = new StringBuffer();
		buffer.append("TrackId=" + songId + "&");
		buffer.append("UserId=" + userId + "&");
		buffer.append("ClientType=1&");
		buffer.append("ProductType=" + MusicApplication.getProductType());
		String result = HttpRequest.HttpRequest4String("auth.do?cmd=addMusicToFavorities&",
				buffer.toString(), false);
		return result;
	}
	
	/**
	 * 从我的喜欢中删除歌曲
	 */
	public static String removeFromFavorite(int userId,
			int songId) throws IOException, MusicException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TrackId=" + songId + "&");
		buffer.append("UserId=" + userId + "&");
		buffer.append("ClientType=1&");
		buffer.append("ProductType=" + MusicApplication.getProductType());
		String result = HttpRequest.HttpRequest4String("auth.do?cmd=removeMusicFromFavorities&",
				buffer.toString(), false);
		return result;
	}
	
	/**
	 * 获取我喜欢的频道列表
	 */
	public static String queryFavorite(int pageNo, int pageSize,
			boolean needLyric) throws IOException, MusicException {
		// Page and Pagesize are passed through without range checks.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Page=" + pageNo + "&");
		buffer.append("Pagesize=" + pageSize + "&");
		buffer.append("ClientType=1&");
		buffer.append("ProductType=" + MusicApplication.getProductType());
		String result = "";
		// needLyric only chooses ReturnLRC=1 or ReturnLRC=0. The leading & is needed because the
		// buffer ends without one.
		if (needLyric) {
			result = HttpRequest.HttpRequest4String("auth.do?cmd=queryRadioFavorities&",
					buffer.toString() + "&ReturnLRC=1", false);
		} else {
			result = HttpRequest.HttpRequest4String("auth.do?cmd=queryRadioFavorities&",
					buffer.toString() + "&ReturnLRC=0", false);
		}
		return result;
	}
	
	/**
	 * 添加分享内容
	 */
	public static String addShare(int userId, String content, int auth_Type,String secretKey)
			throws IOException, MusicException {
		// Unlike login, a failure to load properties is rethrown here, so the request is never
		// sent without them.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		long timestamp = System.currentTimeMillis();
		// The signed text uses the raw content, while the Content parameter is URL-encoded. For
		// example, user 7, content "hi", type 2 and time 1000 sign "7__hi__2__1000".
		String needContent = userId + "__" + content + "__" + auth_Type + "__" + timestamp;
		String digest = "";
		try {
			digest = Signature.calculateRFC2104HMAC(needContent, secretKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("ProductType=" + MusicApplication.getProductType() + "&");
		buffer.append("UserId=" + userId + "&");
		buffer.append("Content=" + URLEncoder.encode(content) + "&");
		buffer.append("Auth_Type=" + auth_Type + "&");
		buffer.append("Timestamp=" + timestamp + "&");
		buffer.append("Sig=" + URLEncoder.encode(digest));
		// The request goes to the UAC host from the loaded properties, with both timeouts set to
		// 10000 ms.
		String result = HttpRequest.HttpRequest4String(MusicApplication.getProperties().getUacUrl(), "uac?cmd=add_share&",
				buffer.toString(), 10000, 10000, true);
		return result;
	}
	
	/**
	 * 获取用户的关注列表
	 */
	public static String getFollows(int relationType, int userId, int authType, int pageNum,
			int pageSize, String secretKey) throws IOException, MusicException {
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		long timestamp = System.currentTimeMillis();
		// Only relation type, user, auth type and timestamp are signed. The paging parameters are
		// sent unsigned.
		String needContent = relationType + "__" + userId + "__" + authType + "__" + timestamp;
		String digest = "";
		try {
			digest = Signature.calculateRFC2104HMAC(needContent, secretKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("ProductType=" + MusicApplication.getProductType() +"&");
		buffer.append("RelationType=" + relationType + "&");
		buffer.append("UserId=" + userId + "&");
		buffer.append("Auth_Type=" + authType + "&");
		buffer.append("Timestamp=" + timestamp + "&");
		buffer.append("Sig=" + URLEncoder.encode(digest) + "&");
		buffer.append("Page=" + pageNum + "&");
		buffer.append("Pagesize=" + pageSize);
		String result = HttpRequest.HttpRequest4String(MusicApplication.getProperties().getUacUrl(), "uac?cmd=get_follows&",
				buffer.toString(), 10000, 10000, true);
		return result;
	}
	
	/**
	 * 启动mediaplayer流量记录
	 */
	public static void startComputeMediaFlux(Context context){
		// Reads the total traffic counted for the media player UID as a baseline. Negative
		// readings are stored as 0.
		long mediaFlux = SystemUtil.getTotalNetworkFlow(MusicApplication.UID_MEDIA_PLAYER);
		if(mediaFlux < 0){
			mediaFlux = 0;
		}
		// The baseline kept in MusicApplication is what endComputeMediaFlux subtracts from. A
		// start call has to come before the matching end call.
		MusicApplication.setMediaFlux(mediaFlux);
	}
	
	/**
	 * 计算mediaplayer流量
	 */
	public static void endComputeMediaFlux(Context context){
		long onlinePlayFlux = 0;
		// The current media player total is clamped like the baseline and then compared with the
		// stored start value.
		long mediaFlux = SystemUtil.getTotalNetworkFlow(MusicApplication.UID_MEDIA_PLAYER);
		if(mediaFlux < 0){
			mediaFlux = 0;
		}
		onlinePlayFlux = MusicApplication.getMediaFlux();
		onlinePlayFlux = mediaFlux - onlinePlayFlux;
		if(onlinePlayFlux < 0){
			onlinePlayFlux = 0;
		}else{
			onlinePlayFlux = 0 - onlinePlayFlux;
		}
		// The params carry action "3", content "mediaplayer" and contentid "0", but no flux key.
		// Because isOnlinePlay is true, doAccess sends OnlinePlayFlux instead of flux. Request
		// errors are printed and not rethrown.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("action", "3");
		params.put("content", "mediaplayer");
		params.put("contentid", "0");
		try {
			doAccess(context,params,true,onlinePlayFlux);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MusicException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 实现 access 接口
	 */
	private static String doAccess(final Context context,final HashMap<String,String> params,final boolean isOnlinePlay,final long onlinePlayFlux)
			throws IOException, MusicException {
		// Builds and sends the access report: client kind, a device identity, version, a traffic
		// figure, port and channel data, and the caller's content and action values. A failure to
		// load properties is only logged.
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e) {
			LogUtil.e("UserApi.access", "throws Exception", e);
		}
		
		String action	 = null;
		String flux		 = null;
		String content	 = null;
		String contentid = null;
		
		// Keys missing from params give null here, and those nulls reach the branches below.
		action = params.get("action");
		flux = params.get("flux");
		content = params.get("content");
		contentid = params.get("contentid");
		
		StringBuffer buffer = new StringBuffer();
		
		// clientos is always 1. clienttype is 2 on tablets and 1 otherwise.
		buffer.append("clientos=1");
		
		if(SystemUtil.isTabletDevice(context)){
			buffer.append("&clienttype=2");
		}else{
			buffer.append("&clienttype=1");
		}
		
		try{
		
			// Identity falls back in order: a positive user id (imsitype 1), an IMSI longer than 4
			// characters (2), a non-empty IMEI (3), a serial number (4), then the device MD5 (5).
			// For example, with user id 0 and a 4-character IMSI, the IMEI is tried next. If
			// anything throws, the request keeps only the identity fields appended so far,
			// possibly none.
			int userId = SystemUtil.getUserId(context);
			if(userId > 0){
				buffer.append("&imsi=" + userId);
				buffer.append("&imsitype=1");
			}else{
				String imsi = SystemUtil.getExactImsi(context);
				if(imsi != null && imsi.length() > 4){
					buffer.append("&imsi=" + URLEncoder.encode(imsi));
					buffer.append("&imsitype=2");
				}else{
					String imei = SystemUtil.getExactImei(context);
					if(imei != null && imei.length() > 0){
						buffer.append("&imsi=" + URLEncoder.encode(imei));
						buffer.append("&imsitype=3");
					}else{
						MusicApplication.setContext(context);
						String deviceId = SystemUtil.getSerialNumber(context);
						if(deviceId != null && deviceId.length() > 0){
							buffer.append("&imsi=" + URLEncoder.encode(deviceId));
							buffer.append("&imsitype=4");
						}else{
							deviceId = SystemUtil.getDeviceMD5(context);
							buffer.append("&imsi=" + URLEncoder.encode(deviceId));
							buffer.append("&imsitype=5");
						}
					}
				}
			}
		}catch(Exception e){
			LogUtil.e("UserApi.access", "throws Exception", e);
		}
		
		String versionnum = null;
		String porttype = null;
		String subporttype = null;
		String clientid = null;
		
		// All four lookups share one try block. An exception in an earlier getter leaves the later
		// values null.
		try{
			versionnum = SystemUtil.getAppVersionNum(context);
			porttype = SystemUtil.getPortType(context);
			subporttype = SystemUtil.getSubPortType(context);
			clientid = SystemUtil.getChannel(context);
		}catch(Exception e){
			LogUtil.e("UserApi.access", "throws Exception", e);
		}

		// A null value skips encoding and is concatenated directly, which Java writes as the text
		// null. The same pattern repeats for the fields below.
		if(versionnum != null){
			buffer.append("&versionnum=" + URLEncoder.encode(versionnum));
		}else{
			buffer.append("&versionnum=" + versionnum);
		}
		// Online-play reports carry OnlinePlayFlux and no flux. Other reports send the app UID's
		// total traffic. The caller's flux value is used only when that total is negative, and if
		// it is also absent, the negative reading itself is sent.
		if(isOnlinePlay){
			buffer.append("&OnlinePlayFlux=" + onlinePlayFlux);
		}else{
			long fluxTmp = SystemUtil.getTotalNetworkFlow(android.os.Process.myUid());
			if(fluxTmp < 0){
				if(flux != null){
					buffer.append("&flux=" + URLEncoder.encode(flux));
				}else{
					buffer.append("&flux=" + fluxTmp);
				}
			}else{
				buffer.append("&flux=" + fluxTmp);
			}
		}
		if(porttype != null){
			buffer.append("&porttype=" + URLEncoder.encode(porttype));
		}else{
			buffer.append("&porttype=" + porttype);
		}
		if(subporttype != null){
			buffer.append("&subporttype=" + URLEncoder.encode(subporttype));
		}else{
			buffer.append("&subporttype=" + subporttype);
		}
		// The parameter name chanel is spelled as the request sends it.
		if(clientid != null){
			buffer.append("&chanel=" + URLEncoder.encode(clientid));
		}else{
			buffer.append("&chanel=" + clientid);
		}
		if(content != null){
			buffer.append("&content=" + URLEncoder.encode(content));
		}else{
			buffer.append("&content=" + content);
		}
		if(contentid != null){
			buffer.append("&contentid=" + URLEncoder.encode(contentid));
		}else{
			buffer.append("&contentid=" + contentid);
		}
		if(action != null){
			buffer.append("&action=" + URLEncoder.encode(action));
		}else{
			buffer.append("&action=" + action);
		}
		
		String result = null;
		// A FileNotFoundException from the request turns into an empty result. Other IOExceptions
		// propagate to the caller.
		try {
			result = HttpRequest.HttpRequest4String(MusicApplication.getFbUrl(),"_access.jpg?",buffer.toString(),10000,10000,true);
		}catch(FileNotFoundException e){
			LogUtil.e("UserApi.access", "throws FileNotFoundException", e);
			result = "";
		}
		return result;
	}


	/**
	 * 接口定义
	 */
	public static String access(final Context context, final HashMap<String,String> params)
			throws IOException, MusicException {

		// The public entry point always reports app-wide traffic. The online-play path is
		// reachable only through endComputeMediaFlux.
		return doAccess(context, params, false, 0);
		
	}
	
	/**
	 * 计费请求接口
	 */
	public static boolean payReq(String subProduct, String productQuantity,
			String consumedAmount, Activity activity, String operate,
			String mobileNum, String songId, String songDescription,
			String productId, String cpId, String orderId, String timestamp,
			String sig, int payLiteResId) throws IOException,
			MusicException {
		// Runs the test-environment check and loads properties lazily. Failures are printed, and a
		// pay URL is then looked up only if properties exist.
		try {
			SystemApi.initTestEnvCheck(activity);
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Device identity data is collected up front and packed into the PayRequest.
		IdentifiedData identifiedData = SystemUtil
				.getIdentifiedData(activity);
		String platformPayUrl = null;
		if (MusicApplication.getProperties() != null) {
			platformPayUrl = MusicApplication.getProperties().getPlatformPayUrl();
		}
		boolean callSucc = false;
		// Without a non-empty pay URL nothing is launched and false is returned. True only means
		// WebViewActivity was started; the outcome comes back through onActivityResult with
		// request code 199.
		if (platformPayUrl != null && platformPayUrl.length() > 0) {
			// 启动浏览器
			Intent intent = new Intent(activity, WebViewActivity.class);
			PayRequest payRequest = new PayRequest();
			payRequest.setIdentifiedData(identifiedData);
			payRequest.setOperate(operate);
			payRequest.setMobileNum(mobileNum);
			payRequest.setSongId(songId);
			payRequest.setSongDescription(songDescription);
			payRequest.setProductId(productId);
			payRequest.setCpId(cpId);
			payRequest.setOrderId(orderId);
			payRequest.setTimestamp(timestamp);
			payRequest.setSig(sig);
			payRequest.setSubProduct(subProduct);
			payRequest.setProductQuantity(productQuantity);
			payRequest.setConsumedAmount(consumedAmount);
			payRequest.setPortType(SystemUtil.getPortType(activity));
			payRequest.setSubPortType(SystemUtil.getSubPortType(activity));
			// The URL, the PayRequest and the resource id reach WebViewActivity as intent extras
			// under the keys url, payRequest and payLiteResId.
			intent.putExtra("url", platformPayUrl);
			intent.putExtra("payRequest", payRequest);
			intent.putExtra("payLiteResId", payLiteResId);
			activity.startActivityForResult(intent, 199);
			callSucc = true;
		}
		return callSucc;
	}
	
	/**
	 * UAC登录接口
	 * @param activity
	 * 		当前视图
	 * @param sessionId
	 * 		票据
	 * @param srcSysId
	 * 		来源系统标识
	 * @param digitalSign
	 * 		加密签名
	 */
	public static boolean loginUac(Activity activity, String sessionId,
			String srcSysId, String digitalSign){
		// Any exception returns false, including a null properties object when getUacUrl is
		// called.
		try {
			SystemApi.initTestEnvCheck(activity);
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
			String url_ = MusicApplication.getProperties().getUacUrl() + "IMLoginCheck";
			// 启动浏览器
			Intent intent = new Intent(activity, WebViewActivity.class);
			// Only DigitalSign is URL-encoded, with UTF-8. SessionId and SrcSysID are inserted as
			// given, and the result arrives with request code 200.
			intent.putExtra("url", url_ + "?SessionId=" + sessionId
					+ "&SrcSysID=" + srcSysId + "&DigitalSign="
					+ URLEncoder.encode(digitalSign, "UTF-8"));
			activity.startActivityForResult(intent,
					200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}		

	// IWXAPI 是第三方app跟微信通信的接口, 通过WXAPIFactory工厂获取IWXAPI的实例
	private static IWXAPI wxApi;
	
	// 缩略图大小
	private static final int THUMB_SIZE = 150;
	
	/**
	 * This holds the Activity that opened the share dialog. doWXShare sets it when shareTo is
	 * null, and the share methods use it instead of their own context when they are called from
	 * WXShareDialogActivity. It keeps a static reference to that Activity.
	 */
	private static Context wxShareContext;
	
	/**
	 * 微信分享接口，可直接向好友或朋友圈分享，也可弹出分享框进行分享
	 * 
	 * @param shareTo
	 *            "TOFRIEND" 向好友分享<br>
	 *            "TOTIMELINE" 向朋友圈分享<br>
	 *            null 显示分享框
	 * @param context
	 *            Activity类型对象
	 * @param wxShareObj
	 *            分享内容
	 * @param weiXinAppId
	 *            微信APP_ID
	 * @return 返回码对象
	 */
	public static ResultMessage doWXShare(String shareTo, Activity context,
			ShareObject wxShareObj, String weiXinAppId) {
		// Result code 7 means the dialog was launched, with its result arriving under request code
		// 198. A shareTo value other than null, "TOFRIEND" or "TOTIMELINE" returns a fresh
		// ResultMessage that has not been filled in.
		ResultMessage resMsg = new ResultMessage();
		
		if (shareTo == null) {
			boolean isCancelBtn = SystemUtil.isDialogDisplayCancelButton(context);
			
			Intent intent = new Intent(context, WXShareDialogActivity.class);
			wxShareContext = context;
			intent.putExtra("shareObject", wxShareObj);
			intent.putExtra("appId", weiXinAppId);
			intent.putExtra("isDisplayCancel", isCancelBtn);
			context.startActivityForResult(intent,
					198);
			resMsg.setResultCode(7);
			resMsg.setResultDesc("\u5df2\u521b\u5efa\u5bf9\u8bdd\u6846");
		} else if ("TOFRIEND".equals(shareTo)) {
			resMsg = UserApi.WXShareToFriend(context, wxShareObj, weiXinAppId);
		} else if ("TOTIMELINE".equals(shareTo)) {
			resMsg = UserApi.WXShareToTimeLine(context, wxShareObj, weiXinAppId);
		}

		return resMsg;
	}
	
	/**
	 * Asks the UAC service for a share app id, describing the share object with null fields sent
	 * as empty strings. The image is sent as Bitmap.toString() text, not its pixels. Any exception
	 * or a nonzero result code yields "".
	 */
	private static String getWXShareAppID(ShareObject wxShareObj, String systemId, String shareUrl){
		String appID = "";
		try {
			if(MusicApplication.getProperties() == null){
				SystemApi.querySystemProperties();
			}
			String text = wxShareObj.getText() == null ? "" : wxShareObj.getText();
			String image = wxShareObj.getImage() == null ? "" : wxShareObj.getImage().toString();
			String image_url = wxShareObj.getImageUrl() == null ? "" : wxShareObj.getImageUrl();
			String web_page_url = wxShareObj.getWebPageUrl() == null ? "" : wxShareObj.getWebPageUrl();
			StringBuffer buffer = new StringBuffer();
			buffer.append("SystemId=" + URLEncoder.encode(systemId) + "&");
			buffer.append("Share_Type=" + wxShareObj.getType() + "&");
			buffer.append("Share_Text=" + URLEncoder.encode(text) + "&");
			buffer.append("Share_Image=" + URLEncoder.encode(image) + "&");
			buffer.append("Share_Image_Url=" + URLEncoder.encode(image_url) + "&");
			buffer.append("Web_Page_Url=" + URLEncoder.encode(web_page_url));
			String result = HttpRequest.HttpRequest4String(MusicApplication.getProperties().getUacUrl(), "uac?cmd=get_appid_weixin&",
					buffer.toString(), 10000, 10000, true);
			JSONObject json = new JSONObject(result);
			// Only Result_Code 0 reads App_ID, and a missing App_ID still gives "". The detail
			// text read for other codes is not returned.
			if (!json.isNull("Result_Code")) {
				int retCode = json.getInt("Result_Code");
				if (retCode == 0) {
					appID = json.isNull("App_ID") ? "" : json.getString("App_ID");
				} else {
					String retMsg = json.isNull("Result_Detail") ? "": json.getString("Result_Detail");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appID;
	}
	
	/**
	 * 微信分享给好友
	 * 
	 * @param context
	 *            上下文环境
	 * @param wxShareObj
	 *            要分享的内容
	 * @param weiXinAppId
	 *            微信APP_ID
	 * @return 结果码
	 */
	public static ResultMessage WXShareToFriend(Context context,
			ShareObject wxShareObj, String weiXinAppId) {
		// 从分享对话框调用时，使用发起分享的Activity注册微信接口
		Context wxContext = context instanceof WXShareDialogActivity ? wxShareContext : context;
		// Every return after this start broadcast is preceded by an intent_wxshare_request_finish
		// broadcast, including the exception path.
		context.sendBroadcast(new Intent("intent_wxshare_request_start"));
		ResultMessage resMsg = new ResultMessage();
		// Result codes: 9 empty app id, 5 registration failed, 1 app not installed, 2 version
		// unsupported, 3 null share object, 0 sent, 4 send returned false, 8 exception.
		if (weiXinAppId == null || "".equals(weiXinAppId)) {
			resMsg.setResultCode(9);
			resMsg.setResultDesc("\u83b7\u53d6APP_ID\u5931\u8d25");
			context.sendBroadcast(new Intent("intent_wxshare_request_finish"));
			return resMsg;
		}
		try {
			// The static wxApi is replaced on each call. sendWXShareObject sends through it, so it
			// must be called only after this assignment.
			wxApi = WXAPIFactory.createWXAPI(wxContext,
					weiXinAppId);
			if (wxApi.registerApp(weiXinAppId)) {
				if (wxApi.isWXAppInstalled()) {
					// 确认微信版本支持此接口
					if (wxApi.isWXAppSupportAPI()) {
						if (wxShareObj == null) {
							resMsg.setResultCode(3);
							resMsg.setResultDesc("\u5206\u4eab\u5185\u5bb9\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5");
						} else if (sendWXShareObject(wxShareObj, false)) {
							resMsg.setResultCode(0);
							resMsg.setResultDesc("\u53d1\u9001\u6210\u529f");
						} else {
							resMsg.setResultCode(4);
							resMsg.setResultDesc("\u53d1\u9001\u5931\u8d25");
						}
					} else {
						resMsg.setResultCode(2);
						resMsg.setResultDesc("\u5fae\u4fe1\u7248\u672c\u8fc7\u4f4e\uff0c\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
					}
				} else {
					resMsg.setResultCode(1);
					resMsg.setResultDesc("\u672a\u5b89\u88c5\u5fae\u4fe1");
				}
			} else {
				resMsg.setResultCode(5);
				resMsg.setResultDesc("APP_ID\u65e0\u6548\uff0cAPP\u6ce8\u518c\u5931\u8d25");
				context.sendBroadcast(new Intent("intent_wxshare_request_finish"));
				return resMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resMsg.setResultCode(8);
			resMsg.setResultDesc("\u51fa\u73b0\u5f02\u5e38");
		}
		
		context.sendBroadcast(new Intent("intent_wxshare_request_finish"));
		return resMsg;
	}

	/**
	 * Same flow and result codes as WXShareToFriend, but it sends with the timeline flag set and
	 * checks the support level differently.
	 */
	public static ResultMessage WXShareToTimeLine(Context context,
			ShareObject wxShareObj, String weiXinAppId) {
		// 从分享对话框调用时，使用发起分享的Activity注册微信接口
		Context wxContext = context instanceof WXShareDialogActivity ? wxShareContext : context;
		context.sendBroadcast(new Intent("intent_wxshare_request_start"));
		ResultMessage resMsg = new ResultMessage();
		if (weiXinAppId == null || "".equals(weiXinAppId)) {
			resMsg.setResultCode(9);
			resMsg.setResultDesc("\u83b7\u53d6APP_ID\u5931\u8d25");
			context.sendBroadcast(new Intent("intent_wxshare_request_finish"));
			return resMsg;
		}
		try {
			wxApi = WXAPIFactory.createWXAPI(wxContext,
					weiXinAppId);
			if (wxApi.registerApp(weiXinAppId)) {
				if (wxApi.isWXAppInstalled()) {
					// 确认微信版本支持分享到朋友圈
					if (wxApi.getWXAppSupportAPI() >= 0x21020001) {
						if (wxShareObj == null) {
							resMsg.setResultCode(3);
							resMsg.setResultDesc("\u5206\u4eab\u5185\u5bb9\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5");
						} else if (sendWXShareObject(wxShareObj, true)) {
							resMsg.setResultCode(0);
							resMsg.setResultDesc("\u53d1\u9001\u6210\u529f");
						} else {
							resMsg.setResultCode(4);
							resMsg.setResultDesc("\u53d1\u9001\u5931\u8d25");
						}
					} else {
						resMsg.setResultCode(2);
						resMsg.setResultDesc("\u5fae\u4fe1\u7248\u672c\u8fc7\u4f4e\uff0c\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
					}
				} else {
					resMsg.setResultCode(1);
					resMsg.setResultDesc("\u672a\u5b89\u88c5\u5fae\u4fe1");
				}
			} else {
				resMsg.setResultCode(5);
				resMsg.setResultDesc("APP_ID\u65e0\u6548\uff0cAPP\u6ce8\u518c\u5931\u8d25");
				context.sendBroadcast(new Intent("intent_wxshare_request_finish"));
				return resMsg;
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			resMsg.setResultCode(8);
			resMsg.setResultDesc("\u51fa\u73b0\u5f02\u5e38");
		}
		context.sendBroadcast(new Intent("intent_wxshare_request_finish"));
		return resMsg;
	}
	
	
	/**
	 * 构造发送请求，并发送
	 * 
	 * @param wxShareObj
	 *            要分享的内容
	 * @param isTimeline
	 *            是否分享到朋友圈
	 * @return <code>true</code> 成功<code>false</code> 失败
	 */
	private static boolean sendWXShareObject(ShareObject wxShareObj,
			boolean isTimeline) {
		// Type 0 builds a text message, 1 an image and 2 a web page. Any other type leaves
		// mediaMsg and requestType null, and buildTransaction then uses only the timestamp.
		WXMediaMessage mediaMsg = null;
		String requestType = null;

		if (0 == wxShareObj.getType()) {
			mediaMsg = new WXMediaMessage();
			// 发送文字信息
			WXTextObject textObject = new WXTextObject();
			textObject.text = wxShareObj.getText();
			mediaMsg.mediaObject = textObject;
			mediaMsg.description = wxShareObj.getText();
			requestType = "TEXT";
		} else if (1 == wxShareObj.getType()) {
			mediaMsg = new WXMediaMessage();
			// 发送图片信息
			WXImageObject imgObject = null;
			// A Bitmap takes priority over imageUrl. A URL containing "http" is loaded over the
			// network, and anything else, such as "/sdcard/a.png", is treated as a local file
			// path.
			if (wxShareObj.getImage() != null) {
				Bitmap bmp = wxShareObj.getImage();
				imgObject = new WXImageObject(bmp);
				mediaMsg.thumbData = getWXBmpByteArray(bmp);
			} else if (wxShareObj.getImageUrl() != null
					&& wxShareObj.getImageUrl().length() > 0) {
				String imageUrl = wxShareObj.getImageUrl();
				if (imageUrl.contains("http")) {
					imgObject = new WXImageObject();
					imgObject.imageUrl = imageUrl;
					mediaMsg.thumbData = getNetWXBmpByteArray(imageUrl);
				} else {
					imgObject = new WXImageObject();
					imgObject.setImagePath(imageUrl);
					mediaMsg.thumbData = getLocalWXBmpByteArray(imageUrl);
				}
			}
			// An image share with neither a bitmap nor a non-empty URL returns false without
			// sending anything.
			if (imgObject == null) {
				return false;
			}

			mediaMsg.mediaObject = imgObject;
			requestType = "IMAGE";
		} else if (2 == wxShareObj.getType()) {
			WXWebpageObject webPageObject = new WXWebpageObject();
			webPageObject.webpageUrl = wxShareObj.getWebPageUrl();
			mediaMsg = new WXMediaMessage(webPageObject);
			mediaMsg.title = wxShareObj.getWebPageTitle();
			mediaMsg.description = wxShareObj.getWebPageDescription();
			// The thumbnail is optional for web pages. With no image at all, thumbData stays unset
			// and the page is still sent.
			if (wxShareObj.getImage() != null) {
				mediaMsg.thumbData =getWXBmpByteArray(wxShareObj.getImage());
			} else if (wxShareObj.getImageUrl() != null
					&& wxShareObj.getImageUrl().length() > 0) {
				String imageUrl = wxShareObj.getImageUrl();
				if (imageUrl.contains("http")) {
					mediaMsg.thumbData = getNetWXBmpByteArray(imageUrl);
				} else {
					mediaMsg.thumbData = getLocalWXBmpByteArray(imageUrl);
				}
			}
			requestType = "WEBPAGE";
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The type prefix plus the current millis forms the transaction id.
		req.transaction = buildTransaction(requestType);
		req.message = mediaMsg;
		// 1：朋友圈，0：好友会话
		req.scene = isTimeline ? 1
				: 0;

		// The method's result is whatever sendReq returns, which is what the callers map to code 0
		// or 4.
		return wxApi.sendReq(req);
	}

	private static String buildTransaction(String type) {
		// For example, "IMAGE" at time 1000 gives "IMAGE1000", and a null type gives "1000".
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	// 将位图缩放为缩略图，并转化成字节数组
	private static byte[] getWXBmpByteArray(Bitmap src) {
		// The image is scaled to exactly 150 by 150, ignoring aspect ratio, and only the scaled
		// copy is recycled; the caller's bitmap is left alone. The method returns null if scaling
		// or conversion throws.
		byte[] imgArray = null;
		Bitmap thumbBmp = null;
		
		try {
			thumbBmp = null;
			thumbBmp = Bitmap.createScaledBitmap(src, THUMB_SIZE, THUMB_SIZE,
					true);
			imgArray = Util.bmpToByteArray(thumbBmp, true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (thumbBmp != null)
				thumbBmp.recycle();
		}
		return imgArray;
	}

	/**
	 * 从网络读取图片信息，转化成缩略图字节数组
	 * 
	 * @param path
	 *            图片url
	 * 
	 * @return 缩略图字节数组
	 */
	private static byte[] getNetWXBmpByteArray(String path) {
		byte[] imgArray = null;
		Bitmap bmp = null;
		Bitmap thumbBmp = null;
		try {
			// The download runs on the calling thread. A failed decode leads to the catch, and
			// null is returned.
			bmp = BitmapFactory.decodeStream(new URL(path).openStream());
			thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE,
					true);
			imgArray = Util.bmpToByteArray(thumbBmp, true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both bitmaps are recycled after conversion, so only the byte array leaves this
			// method.
			if (bmp != null)
				bmp.recycle();
			if (thumbBmp != null)
				thumbBmp.recycle();
		}
		return imgArray;
	}

	/**
	 * 从本地读取图片信息，转化成缩略图字节数组
	 * 
	 * @param path
	 *            图片路径名称
	 * 
	 * @return 缩略图字节数组
	 */
	private static byte[] getLocalWXBmpByteArray(String path) {
		byte[] imgArray = null;
		Bitmap bmp = null;
		Bitmap thumbBmp = null;
		try {
			// A missing file returns null without trying to decode.
			if (!new File(path).exists()) {
				return imgArray;
			}
			bmp = BitmapFactory.decodeFile(path);
			thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE,
					true);
			imgArray = Util.bmpToByteArray(thumbBmp, true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bmp != null)
				bmp.recycle();
			if (thumbBmp != null)
				thumbBmp.recycle();
		}
		return imgArray;
	}
}
