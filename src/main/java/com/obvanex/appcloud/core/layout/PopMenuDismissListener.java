package com.obvanex.appcloud.core.layout;

import com.obvanex.appcloud.core.action.ActionHandler;

final class PopMenuDismissListener implements ActionHandler.DismissListener {

	final PopMenuLayout owner;

	PopMenuDismissListener(PopMenuLayout owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismissRequested() {
		owner.popupWindow.dismiss();
	}

}
