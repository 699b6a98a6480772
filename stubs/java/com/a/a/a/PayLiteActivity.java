/*
 * Stand-in for the pay screen of the BestPay payment plug-in (obfuscated com.a.a.a), which no registry serves.
 * Billing stand-in: no payment can be made here, so the screen answers "not paid" (result 3) and closes.
 * The answer is set before anything else, so leaving the screen never reads as 0, which the app takes for "paid".
 * Only a test may make it answer otherwise, through answerForTest.
 */
package com.a.a.a;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PayLiteActivity extends Activity {
	static final int NOT_PAID = 3;

	private static int answer = NOT_PAID;

	/** for tests only: the result code the next pay screens give */
	public static void answerForTest(int resultCode) {
		answer = resultCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PayLiteActivity", "order " + getIntent().getStringExtra("orderId") + " ("
				+ getIntent().getStringExtra("txnAmount") + ") answered with " + answer);
		setResult(answer);
		finish();
	}
}
