/*
 * Stand-in for the share and sign-in service of Umeng's social SDK 4.x (com.umeng.socialize), which no registry
 * serves. A share hands the content of the board's first platform (text, link, and the image, music or video) to
 * Android's share sheet; sign-in with a platform is not available here, so it never succeeds.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
	/** handed to the share sheet, which does not tell whether the user shared (200 would be: shared) */
	private static final int HANDED_ON = 40000;
	/** nothing was shared, or no one signed in */
	private static final int FAILED = 40002;

	private final SocializeEntity entity = new SocializeEntity();
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new HashMap<SHARE_MEDIA, BaseShareContent>();
	private final Map<SHARE_MEDIA, String> webSites = new HashMap<SHARE_MEDIA, String>();
	private SocializeConfig config = SocializeConfig.getSocializeConfig();
	private String shareContent;
	private UMediaObject shareMedia;

	UMSocialService() {
	}

	public void setShareContent(String text) {
		shareContent = text;
	}

	/** a platform's content, or a medium for every platform; null clears them all */
	public void setShareMedia(UMediaObject media) {
		if (media == null) {
			contents.clear();
			shareMedia = null;
		} else if (media instanceof BaseShareContent) {
			contents.put(((BaseShareContent) media).getPlatform(), (BaseShareContent) media);
		} else {
			shareMedia = media;
		}
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setConfig(SocializeConfig config) {
		this.config = config;
	}

	public void setAppWebSite(SHARE_MEDIA platform, String url) {
		webSites.put(platform, url);
	}

	public void setShareBoardListener(SocializeListeners.UMShareBoardListener listener) {
		config.setShareBoardListener(listener);
	}

	/**
	 * Unlike Umeng's SDK, which shows its own share board and posts to the chosen platform, this
	 * stub sends the first board platform's content to Android's share sheet and never reports
	 * 200.
	 */
	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		List<SHARE_MEDIA> board = config.getPlatforms();
		SHARE_MEDIA platform = board.isEmpty() ? null : board.get(0);
		BaseShareContent content = contents.get(platform);

		String text = shareContent;
		String link = webSites.get(platform);
		UMediaObject media = shareMedia;
		if (content != null) {
			if (content.getShareContent() != null) {
				text = content.getShareContent();
			}
			if (content.toUrl() != null) {
				link = content.toUrl();
			}
			if (content.getShareMedia() != null) {
				media = content.getShareMedia();
			}
		}
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		append(sb, link);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		File imageFile = media instanceof UMImage ? ((UMImage) media).getFile() : null;
		if (imageFile != null) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		} else if (media != null) {
			append(sb, media.getTitle());
			append(sb, media.toUrl());
		}
		send.putExtra(Intent.EXTRA_TEXT, sb.toString());
		if (content != null && content.getTitle() != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
		}
		if (Log.LOG) {
			android.util.Log.i("UMSocialService", "share " + platform + ": " + sb);
		}

		if (send.resolveActivity(activity.getPackageManager()) == null) {
			listener.onComplete(platform, FAILED, entity);
			return;
		}
		SocializeListeners.UMShareBoardListener boardListener = config.getShareBoardListener();
		if (boardListener != null) {
			boardListener.onShow();
		}
		activity.startActivity(Intent.createChooser(send, "分享到"));
		if (boardListener != null) {
			boardListener.onDismiss();
		}
		listener.onComplete(platform, HANDED_ON, entity);
	}

	private static void append(StringBuilder sb, String part) {
		if (part == null || part.length() == 0 || sb.indexOf(part) >= 0) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(part);
	}

	/** the user centre lists signed-in accounts; no account signs in here, so there is nothing to open */
	public void openUserCenter(Context context, int... flags) {
	}

	/**
	 * Sign-in always fails in this stub, whereas Umeng's SDK signs the user in with the platform.
	 */
	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		listener.onError(new SocializeException("sign-in with " + platform + " is not available"), platform);
	}

	public void getUserInfo(Context context, SocializeListeners.FetchUserListener listener) {
		listener.onStart();
		listener.onComplete(FAILED, new SocializeUser());
	}
}
