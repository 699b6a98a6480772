package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * For tests: the share service with the platform's own answer to a share, which the share sheet never gives.
 * With no platform set it answers as the share sheet does.
 */
public class PlatformAnswer extends UMSocialService {
	/**
	 * Static, so the instance that install puts in the map sees what a test sets afterwards.
	 */
	public static SHARE_MEDIA platform;
	public static int code;

	/** takes the place of the service the app gets for this descriptor */
	@SuppressWarnings("unchecked")
	public static void install(String descriptor) throws Exception {
		// The factory's private static map of services by descriptor; get(null) because the field
		// is static.
		Field services = UMServiceFactory.class.getDeclaredField("services");
		services.setAccessible(true);
		((Map<String, UMSocialService>) services.get(null)).put(descriptor, new PlatformAnswer());
	}

	@Override
	public void openShare(Activity activity, final SocializeListeners.SnsPostListener listener) {
		// With no platform set, the caller's listener goes through unchanged.
		super.openShare(activity, platform == null ? listener : new SocializeListeners.SnsPostListener() {
			public void onStart() {
				listener.onStart();
			}

			public void onComplete(SHARE_MEDIA p, int stCode, SocializeEntity entity) {
				// The platform and code set by the test replace whatever the share sheet reports.
				listener.onComplete(platform, code, entity);
			}
		});
	}
}
