/*
 * Stand-in for the launcher of the BestPay payment plug-in SDK (obfuscated com.a.a.a), which no registry serves.
 * Billing stand-in: the intent starts PayLiteActivity, which answers that the order was not paid.
 */
package com.a.a.a;

import android.app.Activity;
import android.content.Intent;

public class b {

	/** the intent that starts the plug-in's pay screen for the order */
	public Intent a(a_2 order, int payLiteResId, Activity activity) {
		Intent intent = new Intent(activity, PayLiteActivity.class);
		intent.putExtra("orderId", order.orderId);
		intent.putExtra("txnAmount", order.txnAmount);
		return intent;
	}
}
