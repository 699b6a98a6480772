/*
 * When a notification is tapped, reports its message as read and then starts the intent it carries
 * as "realIntent", so the read report always comes before the real target opens.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvanex.appcloud.app_imusicapp6091.R;

public class NotifyClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String msgId = intent.getStringExtra("msgID");
		PushService.reportMessageRead(context, msgId, R.string.msgRefernum);
		Intent realIntent = intent.getParcelableExtra("realIntent");
		context.startActivity(realIntent);
	}
}
