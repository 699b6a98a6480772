/*
 * Handles the showdialog action by opening an ExitDialog on the activity. The JSON payload is
 * parsed only to check that it is valid, and none of its fields are read.
 */
package com.obvanex.appcloud.core.popup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.ExitDialog;
import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShowDialogHandler extends AppClazzBase {
	public static String actionName = "showdialog";

    public ShowDialogHandler(AppcloudActivity activity) {
        super(activity);
        this.activity = activity;
    }

	public void handle(String json) {
		JSONObject object = null;

		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (object != null) {
			ExitDialog exitDialog = new ExitDialog(activity);
			exitDialog.show();
		}
	}
}
