/*
 * Shows a yes/no confirmation dialog. Choosing yes sends a broadcast whose action is
 * AppConfig.actionCloseAll followed by the package name, and choosing no only dismisses the
 * dialog.
 */
package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.AppConfig;

public final class ExitDialog {
	private Context context;

	public ExitDialog(Context context) {
		this.context = context;
	}

	public void show() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.notice);
		builder.setMessage(R.string.warn_message);

		builder.setPositiveButton(R.string.ask_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Appending the package name ties the close-all action to this app's own
				// receivers.
				Intent intent = new Intent(AppConfig.actionCloseAll + context.getPackageName());
				context.sendBroadcast(intent);
			}
		});

		builder.setNegativeButton(R.string.ask_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
}
