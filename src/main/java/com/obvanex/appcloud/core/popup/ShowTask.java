/*
 * Timer task that shows the tip's toast again each time it runs.
 */
package com.obvanex.appcloud.core.popup;

import java.util.TimerTask;

final class ShowTask extends TimerTask {
	final TipToast tipToast;

	ShowTask(TipToast tipToast) {
		super();
		this.tipToast = tipToast;
	}

	public void run() {
		tipToast.toast.show();
	}
}
