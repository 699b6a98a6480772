/*
 * Lets a menu button's action close the owning PopMenuLayout's popup window when it asks to be
 * dismissed.
 */
package com.obvanex.appcloud.core.layout;

import com.obvanex.appcloud.core.callback.ActionCallbacks;

final class PopMenuDismissListener implements ActionCallbacks.DismissListener {

	final PopMenuLayout owner;

	PopMenuDismissListener(PopMenuLayout owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismissRequested() {
		owner.popupWindow.dismiss();
	}

}
