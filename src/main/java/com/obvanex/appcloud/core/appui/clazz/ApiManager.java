/*
 * Creates one instance of each JavaScript bridge module for a single activity, keeps them in a
 * list in creation order, and drives all of them from that list. registerJsInterfaces exposes
 * every module to a WebView under the name the module reports. dispatchOpt turns a command string
 * of the form api.method(args) into a receiveOpt call on the matching module. The remaining
 * dispatch methods forward style changes, pause, resume, destroy and activity results to each
 * module in turn. The public fields give Java code typed access to the same instances that the
 * list holds.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.ADViewAPI;
import com.obvanex.appcloud.core.appui.api.Activity_API;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.Camera_API;
import com.obvanex.appcloud.core.appui.api.CommentAPI;
import com.obvanex.appcloud.core.appui.api.Dialog_API;
import com.obvanex.appcloud.core.appui.api.Download_API;
import com.obvanex.appcloud.core.appui.api.EBook_API;
import com.obvanex.appcloud.core.appui.api.FooterPanelAPI;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.api.HeadPic_API;
import com.obvanex.appcloud.core.appui.api.HeaderPanelAPI;
import com.obvanex.appcloud.core.appui.api.LoadingBar_API;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.api.MenuPanelAPI;
import com.obvanex.appcloud.core.appui.api.PlayListAPI;
import com.obvanex.appcloud.core.appui.api.PlayerPageAPI;
import com.obvanex.appcloud.core.appui.api.PopupWindow_API;
import com.obvanex.appcloud.core.appui.api.Search_API;
import com.obvanex.appcloud.core.appui.api.SharePanelAPI;
import com.obvanex.appcloud.core.appui.api.SideMenuAPI;
import com.obvanex.appcloud.core.appui.api.Splash_API;
import com.obvanex.appcloud.core.appui.api.UI_API;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.api.User_API;
import com.obvanex.appcloud.core.appui.api.Util_API;
import com.obvanex.appcloud.core.appui.api.Video_API;
import com.obvanex.appcloud.core.appui.api.Voice_API;
import com.obvanex.appcloud.core.appui.api.Webview_API;

import java.util.ArrayList;
import java.util.HashMap;

public final class ApiManager {
	/**
	 * Every dispatch method iterates in the order of the add calls in the constructor.
	 */
	private final ArrayList<JsApi> modules = new ArrayList<JsApi>() ;
	private final HashMap<String, JsApi> modulesByName = new HashMap<String, JsApi>() ;
	public final AppcloudActivity activity ;

	public UI_API ui ;
	public Util_API util ;
	public Audio_API audio ;
	public Webview_API webview ;
	public Gallery_API gallery ;
	public Video_API video ;
	public Camera_API camera ;
	public EBook_API ebook ;
	public PopupWindow_API popupWindow ;
	public Activity_API activityApi ;
	public Dialog_API dialog ;
	public Splash_API splash ;
	public LoadingBar_API loadingBar ;
	public MenuPanelAPI menuPanel ;
	public FooterPanelAPI footerPanel ;
	public HeaderPanelAPI headerPanel ;
	public SharePanelAPI sharePanel;
	public SideMenuAPI sideMenu;
	public LocalPreference_API localPreference ;
	public ADViewAPI adView;
	public Voice_API voice;
	public PlayerPageAPI playerPage;
	public PlayListAPI playList;
	public CommentAPI comment;
	public UmengShare_API umengShare;
	public Download_API download;
	public User_API user;
	public Search_API search;
	public HeadPic_API headPic;

	/**
	 * Each module is built with the same activity and added to modules right after creation. Only
	 * modules added here are registered, dispatched and found by name; a field assigned without
	 * the matching add would be reachable from Java only.
	 */
	public ApiManager(AppcloudActivity a) {
		activity = a ;
		ui = new UI_API(activity) ;
		modules.add(ui) ;
		util = new Util_API(activity) ;
		modules.add(util) ;
		audio = new Audio_API(activity) ;
		modules.add(audio) ;
		webview = new Webview_API(activity) ;
		modules.add(webview) ;
		gallery = new Gallery_API(activity) ;
		modules.add(gallery) ;
		video = new Video_API(activity) ;
		modules.add(video) ;
		camera = new Camera_API(activity) ;
		modules.add(camera) ;
		ebook = new EBook_API(activity) ;
		modules.add(ebook) ;
		popupWindow = new PopupWindow_API(activity) ;
		modules.add(popupWindow) ;
		activityApi = new Activity_API(activity) ;
		modules.add(activityApi) ;
		dialog = new Dialog_API(activity) ;
		modules.add(dialog) ;
		splash = new Splash_API(activity) ;
		modules.add(splash) ;
		loadingBar = new LoadingBar_API(activity);
		modules.add(loadingBar);
		menuPanel = new MenuPanelAPI(activity);
		modules.add(menuPanel) ;
		footerPanel = new FooterPanelAPI(activity);
		modules.add(footerPanel);
		headerPanel = new HeaderPanelAPI(activity);
		modules.add(headerPanel);
		sharePanel = new SharePanelAPI(activity);
		modules.add(sharePanel);
		sideMenu =new SideMenuAPI(activity);
		modules.add(sideMenu);
		localPreference=new LocalPreference_API(activity);
		modules.add(localPreference);
		adView =new ADViewAPI(activity);
		modules.add(adView);
		voice=new Voice_API(activity);
		modules.add(voice);
		playerPage=new PlayerPageAPI(activity);
		modules.add(playerPage);
		playList=new PlayListAPI(activity);
		modules.add(playList);
		comment=new CommentAPI(activity);
		modules.add(comment);
		umengShare=new UmengShare_API(activity);
		modules.add(umengShare);
		download=new Download_API(activity);
		modules.add(download);
		user=new User_API(activity);
		modules.add(user);
		search=new Search_API(activity);
		modules.add(search);
		headPic=new HeadPic_API(activity);
		modules.add(headPic);
	}

	public final void registerJsInterfaces(WebView wv) {
		for(int i = 0; i < modules.size(); ++i) {
			wv.addJavascriptInterface(modules.get(i), modules.get(i).getInterfaceName()) ;
			Log.i("js", "add jsObj " + modules.get(i) + " " + modules.get(i).getInterfaceName()) ;
		}
	}

	public final void notifyNewStyle() {
		for(int i = 0; i < modules.size(); ++i) {
			modules.get(i).onGotNewStyle() ;
		}
	}
	//这个是java和JS联通的方法
	public final void dispatchOpt(String opt){
		// Parses text like ui.showToast(hello): the first dot at 2 ends the module name, the first
		// '(' at 12 ends the method name, and the last ')' at 18 closes the arguments, giving ui,
		// showToast and hello.
		int dotPos = opt.indexOf(".") ;
		int leftPos = opt.indexOf("(") ;
		int rightPos = opt.lastIndexOf(")") ;
		if(dotPos >= 0 && leftPos >= 0 && rightPos >= 0) {
			String apiName = null ;
			String methodName = null ;
			String args = null ;
			try {
				// substring throws when the first dot lies after '(', as in a(b.c), and the catch
				// below then drops the command without logging.
				apiName = opt.substring(0, dotPos) ;
				methodName = opt.substring(dotPos + 1, leftPos) ;
				// A difference of 1 means empty parentheses, so args stays null; if ')' comes
				// before '(' the difference is negative and args also stays null.
				if(rightPos - leftPos == 1) {
					//funcName() 
					args = null ;
				}else if(rightPos - leftPos > 1) {
					args = opt.substring(leftPos + 1, rightPos) ;
				}
			}catch(Exception e) {
				return ;
			}
			// Commands like .f() or ui.() reach this check with an empty name and are ignored.
			if(apiName == null || apiName.length() == 0 || methodName == null || methodName.length() == 0) {
				return ;
			}
			JsApi jsApi = null ;
			try {
				// Matching ignores case and takes the first module in list order whose interface
				// name equals apiName; jsApi is reset to null after each miss, so it stays null
				// when nothing matches.
				for(int i = 0; i < modules.size(); ++i) {
					jsApi = modules.get(i) ;
					if(jsApi.getInterfaceName().equalsIgnoreCase(apiName)) {
						break ;
					}
					jsApi = null ;
				}
				// With no match this call throws on null and the catch logs the name. An exception
				// thrown inside receiveOpt is logged with the same message, and receiveOpt's
				// boolean result is not used.
				jsApi.receiveOpt(methodName, args) ;
			}catch(Exception e) {
				Log.i("ClientUiControl", "receive opt did not get api by apiName:" + apiName) ;
			}

		}else {
			return ;
		}
	}

	/**
	 * Each lifecycle dispatcher calls every module in list order with no guard, so an exception
	 * from one module stops the calls to the modules after it.
	 */
	public final void dispatchDestroy(AppcloudActivity activity) {
		for(int i = 0; i < modules.size(); ++i) {
			modules.get(i).onDestroy(activity) ;
		}
	}

	public final void dispatchPause(AppcloudActivity activity) {
		for(int i = 0; i < modules.size(); ++i) {
			modules.get(i).onPause(activity) ;
		}
	}

	public final void dispatchResume(AppcloudActivity activity) {
		for(int i = 0; i < modules.size(); ++i) {
			modules.get(i).onResume(activity) ;
		}
	}

	/**
	 * Results are broadcast without filtering by requestCode, so telling its own requests apart is
	 * left to each module.
	 */
	public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for(int i = 0; i < modules.size(); ++i) {
			modules.get(i).onActivityResult(requestCode, resultCode, data) ;
		}
	}
}
