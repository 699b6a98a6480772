/*
 * Maps app page and action names to numeric event codes and reports them through UserApi. init
 * reads the use_statistics flag from manifest metadata and starts flux counting. Until init sets a
 * nonzero flag, logEvent does nothing. handleJsAction turns three javascript link strings into the
 * matching ajax action names.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fenberen.imuapp.sdk.UserApi;

import java.util.HashMap;

public final class Statistics {
	/**
	 * Zero turns reporting off; only init changes this value.
	 */
	private static int useStatistics = 0;

	public static void logEvent(Context context, String action, int type, String content) {
		if(useStatistics == 0)  return;
		
		String code;
		
		// Page views and unlisted names get "27", gallery and photo views get "3", and user
		// actions are renamed to a verb with their own code.
		if(action == null
				|| action.equals("index")
				|| action.equals("musicdetails")
				|| action.equals("musiccontent")
				|| action.equals("music")
				|| action.equals("videodetails")
				|| action.equals("videocontent")
				|| action.equals("video")
				|| action.equals("albumlist")
				|| action.equals("albumcontent")
				|| action.equals("albums")) {
			
			code = "27";
			
		}else if (action.equals("newsgallery")) {
			code = "3";

		} else if (action.equals("newsdetails")
				|| action.equals("newscontent")
				|| action.equals("news\t")
				|| action.equals("performcontent")
				|| action.equals("perform\t")
				|| action.equals("about\t")) {
			
			code = "27";
			
		} else if (action.equals("photo")) {
			code = "3";
			
		} else if (action.equals("link")
				|| action.equals("copyright")
				|| action.equals("setting")
				|| action.equals("account")
				|| action.equals("fanswall")) {
			
			code = "27";
			
		} else if (action.equals("praise_ajax")) {
			action = "doPraise";
			code = "5";
			
		} else if (action.equals("commentpub_ajax")) {
			action = "doComment";
			code = "11";
			
		} else if (action.equals("favorites_ajax")) {
			action = "doFavorite";
			code = "5";
			
		} else if (action.equals("binding")) {
			action = "doBinding";
			code = "0";
			
		} else if (action.equals("ranking")
				|| action.equals("favorites")
				|| action.equals("showform")) {
			
			code = "27";
			
		} else if (action.equals("help_form")) {
			action = "help";
			code = "0";
			
		} else if (action.equals("more")
				|| action.equals("slink")
				|| action.equals("recom")) {
			
			code = "27";
			
		} else if (action.equals("favorite_op")) {
			action = "undoFavorite";
			code = "6";
			
		} else if (action.equals("shareto_ajax")) {
			action = "doshare";
			code = "10";
			
		} else if (action.equals("exit")) {
			action = "exit";
			code = "27";
			
		} else if (action.equals("launch")) {
			action = "launch";
			code = "27";
			
		} else {
			code = "27";
		}		
		
		HashMap<String, String> map = new HashMap<String, String>();

		// Types 2 and 3 force code "3" and keep the caller's content. Any other type replaces
		// content with the action name; for example, "praise_ajax" with type 0 sends action "5"
		// and content "doPraise".
		switch (type) {
		case 2:
		case 3:
			
			code = "3";
			break;
			
		default:
			content = action;
		}
		
		try {
			map.put("action", code);
			map.put("content", content);
			UserApi.access(context, map); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void init(Context context) {
		int _useStatistics = 0;
		
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing metadata bundle or key makes this fail; the catch leaves the flag at 0.
			_useStatistics = appInfo.metaData.getInt("use_statistics");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			UserApi.startComputeMediaFlux(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Assigned last, so reporting turns on only after the flux-counting call has been made.
		useStatistics = _useStatistics;
	}
	
	public static void handleJsAction(Context context, String action) {
        // action must not be null here, since equals is called on it.
        if(action.equals("javascript:share()")) {
        	logEvent(context, "shareto_ajax", 0, null);
        	
        } else if(action.equals("javascript:collect()")) {
        	logEvent(context, "favorites_ajax", 0, null);
        	
        } else if (action.equals("javascript:comment()")) {
        	logEvent(context, "commentpub_ajax", 0, null);
        	
        } else if (action.equals("javascript:downloadVideo()")) {
        	
        }
        
	}
	
}
