/*
 * Routes link hrefs to the right handler. handleUrl strips an optional target prefix, defaulting
 * to the self target, and passes the rest to dispatch. dispatch checks the href's scheme first, in
 * a fixed order: script, internal API call, external app, browser window, then mail, phone and SMS
 * intents. Only hrefs matching none of these are routed by target to a new activity, a new page,
 * the current page, a layout node or an automatic choice. New activities are started through
 * startIntent with a slide animation.
 */
package com.obvanex.appcloud.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.ApiManager;
import com.obvanex.appcloud.core.event.ActivityLifecycle;
import com.obvanex.appcloud.core.event.LoadTracker;
import com.obvanex.appcloud.core.layout.WebContainerLayout;
import com.obvanex.appcloud.core.popup.TipToast;

import java.util.List;

public final class SchemaProcessor {
	WebContainerLayout layoutController;

	AppcloudActivity activity;

	public SchemaProcessor(AppcloudActivity activity) {
		this.activity = activity;
		layoutController = activity.appLayout.browserView;
	}

    /**
     * Returns false only for null, blank or the literal text "null"; every other href is
     * dispatched and true is returned. A prefix matches only as written in AppConfig or fully
     * upper-cased, so a mixed-case prefix falls through and the whole trimmed href is dispatched
     * with the self target.
     */
    public final boolean handleUrl(String href) {
        if (href == null || href.trim().length() == 0 || href.trim().equalsIgnoreCase("null")) {
			return false;
		}
		Log.i("SchemaProcesser", "href:" + href);

		String target = "";
		String oldHref = "";

		target = AppConfig.selfTarget;
        oldHref = href.trim();

		if (oldHref.startsWith(AppConfig.windowTargetPrefix)
				|| oldHref.startsWith(AppConfig.windowTargetPrefix.toUpperCase()))
        {
			target = AppConfig.windowTarget;
			href = oldHref.substring(AppConfig.windowTargetPrefix.length());
		}
        else if (oldHref.startsWith(AppConfig.blankTargetPrefix)
			|| oldHref.startsWith(AppConfig.blankTargetPrefix.toUpperCase()))
        {
			target = AppConfig.blankTarget;
			href = oldHref.substring(AppConfig.blankTargetPrefix.length());
        }
        else if (oldHref.startsWith(AppConfig.selfTargetPrefix)
			|| oldHref.startsWith(AppConfig.selfTargetPrefix.toUpperCase()))
        {
			target = AppConfig.selfTarget;
			href = oldHref.substring(AppConfig.selfTargetPrefix.length());
		}
        else if (oldHref.startsWith(AppConfig.autoTargetPrefix)
			|| oldHref.startsWith(AppConfig.autoTargetPrefix.toUpperCase()))
        {
			target = AppConfig.autoTarget;
			href = oldHref.substring(AppConfig.autoTargetPrefix.length());
		}
        else if (oldHref.startsWith(AppConfig.nodeTargetPrefix)
			|| oldHref.startsWith(AppConfig.nodeTargetPrefix.toUpperCase()))
        {
			target = AppConfig.nodeTarget;
			href = oldHref.substring(AppConfig.nodeTargetPrefix.length());
		}
        else
        {
            href = oldHref;
        }
		
		dispatch(href, target);
        return true;
	}

    public final void dispatch(String href, String target) {
		// dispatch is public and is also re-entered by the auto branch, so it checks its own
		// input.
		if (href == null || href.trim().length() == 0) {
			return;
		}
        long startTime = System.currentTimeMillis();
		Log.i("SchemaProcesser", "target:" + target + "  href:" + href);
		href = href.trim();
		if (href.length() == 0) {
			return;
		}
        // Schemes also match only in their configured or upper-case form, and the first match
        // wins, so the order of these checks decides which handler runs.
        if (href.startsWith(AppConfig.javascriptScheme) || href.startsWith(AppConfig.javascriptScheme.toUpperCase())) {
			layoutController.runScript(href);
		} else if (href.startsWith(AppConfig.internalScheme) || href.startsWith(AppConfig.internalScheme.toUpperCase())) {
			activity.apiManager.dispatchOpt(href.substring(AppConfig.internalScheme.length()));
		} else if (href.startsWith(AppConfig.externalScheme) || href.startsWith(AppConfig.externalScheme.toUpperCase())) {

            String url = href.substring(AppConfig.externalScheme.length());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			intent.setData(uri);
			// The external URL is started only when some installed activity can handle it;
			// otherwise a two-second tip shows the href and nothing opens.
			List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if( list.size() == 0) {
                TipToast tip = new TipToast(activity);
                tip.showFor("您的手机无法处理:" + href, 2000);
                return;
            }
            else {
                startIntent(activity, intent);
            }
        } else if (href.startsWith(AppConfig.browserScheme) || href.startsWith(AppConfig.browserScheme.toUpperCase())) {
            String url = href.substring(AppConfig.browserScheme.length());
            openInNewActivity(url);
        } else if (href.startsWith(AppConfig.mailtoScheme) || href.startsWith(AppConfig.mailtoScheme.toUpperCase())
                || href.startsWith(AppConfig.telScheme) || href.startsWith(AppConfig.telScheme.toUpperCase())
                || href.startsWith(AppConfig.smsScheme) || href.startsWith(AppConfig.smsScheme.toUpperCase())) {
            //System Intent

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Mail, phone and SMS links keep their scheme and go to the system as a plain view
            // intent.
            Uri uri = Uri.parse(href);
            intent.setData(uri);
            startIntent(activity, intent);

        } else {
			if (target != null && target.equalsIgnoreCase(AppConfig.windowTarget)) {
				openInNewActivity(href);
			} else if (target != null && target.equalsIgnoreCase(AppConfig.blankTarget)) {
                layoutController.switchPage(href);
			} else if (target != null && target.equalsIgnoreCase(AppConfig.selfTarget)) {
				// Hrefs with this one custom scheme are ignored in the current page.
				if(href.startsWith("sohuvideo://")) {
					return;
				}
				layoutController.refreshUrl(href);
			} else if (target != null && target.equalsIgnoreCase(AppConfig.nodeTarget)) {
				activity.nodeProcessor.loadNode(href, null);
			} else if (target != null && target.equalsIgnoreCase(AppConfig.autoTarget)) {
				// The auto target opens the href as a new page when it matches a footer or side
				// menu column, and in a new activity otherwise. When the side menu is initialised
				// its answer replaces the footer's, even if the footer found a match.
				int index = -1;
				ApiManager am = activity.apiManager;
                if (am.footerPanel.hasContentInited()) {
                    index = am.footerPanel.hasColumn(href);
                }
                // 侧边菜单已初始化时以其结果为准
                if (am.sideMenu.isInited()) {
                    index = am.sideMenu.hasColumn(href);
                }
				if (index != -1) {
					activity.schemaProcessor.dispatch(href, AppConfig.blankTarget);
					// After the new page finishes loading, the current page is reloaded.
					layoutController.pageLoadTracker.addLoadListener(new LoadTracker.LoadListener() {
						@Override
						public final void onDone() {
							layoutController.reloadCurrent();
						}
					});
				} else {
					activity.schemaProcessor.dispatch(href, AppConfig.windowTarget);
				}

			} else {
				// Unknown targets load in the current page.
				layoutController.refreshUrl(href);
			}
		}
        Log.i("SchemaProcesser", "use time : " + (System.currentTimeMillis() - startTime));
	}

    /**
     * The href is passed as the home URL extra; one whose lower-case form starts with the window
     * target loses its first seven characters.
     */
    private void openInNewActivity(String href) {
        String realUrl = href;
        if(href.toLowerCase().startsWith(AppConfig.windowTarget)) {
            realUrl = href.substring(7);
        }

        Intent intent = new Intent();
        intent.setClass(activity, AppcloudActivity.class);
        intent.putExtra(AppConfig.homeUrlKey, realUrl);
        startIntent(activity, intent);
    }

    public final void openForResult(String href, String callbackId) {
        String realUrl = href;
        if(href.toLowerCase().startsWith(AppConfig.windowTarget)) {
            realUrl = href.substring(7);
        }

        Intent intent = new Intent();
        intent.setClass(activity, AppcloudActivity.class);
        intent.putExtra(AppConfig.homeUrlKey, realUrl);

        // The ActivityLifecycle singleton keeps this activity and callbackId, and request code 1
        // is used instead of the 0 used by startIntent.
        ActivityLifecycle.getInstance().activity = activity;
        ActivityLifecycle.getInstance().callbackId = callbackId;
        activity.startActivityForResult(intent, 1);
    }

    private void startIntent(AppcloudActivity activity, Intent intent) {
        activity.startActivityForResult(intent, 0);
        this.activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
