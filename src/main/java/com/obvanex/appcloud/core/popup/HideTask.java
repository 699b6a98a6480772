/*
 * Timer task that hides the tip's toast once its duration is up and cancels the shared timer,
 * which also stops the repeating show task.
 */
package com.obvanex.appcloud.core.popup;

import java.util.TimerTask;

final class HideTask extends TimerTask {
	final TipToast tipToast;
	
	HideTask(TipToast tipToast) {
		super();
		this.tipToast = tipToast;
	}

	public void run(){ 				
		tipToast.toast.cancel(); 
		if (tipToast.timer != null) {			
			tipToast.timer.cancel(); 
		}
	}
}
