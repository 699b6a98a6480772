/*
 * Stand-in for the listener interfaces of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * The four interfaces the app implements, with the methods it overrides.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {

	public interface UMShareBoardListener {
		void onShow();

		void onDismiss();
	}

	public interface SnsPostListener {
		void onStart();

		/** stCode 200: shared; 40000: handed on without a confirmation; other: not shared */
		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}

	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	public interface FetchUserListener {
		void onStart();

		void onComplete(int status, SocializeUser user);
	}
}
