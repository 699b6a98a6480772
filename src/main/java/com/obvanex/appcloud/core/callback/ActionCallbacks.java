/*
 * Collects actions in the order they were added. perform runs each one and then, if a dismiss
 * listener is set, asks it to close the menu, even when no actions were added.
 */
package com.obvanex.appcloud.core.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * 按钮点击时依次执行的动作，执行完后通知关闭所在的弹出菜单
 */
public final class ActionCallbacks {

	public interface ActionCallback {
		void onAction();
	}

	public interface DismissListener {
		void onDismissRequested();
	}

	private final List<ActionCallback> callbacks = new ArrayList<ActionCallback>();
	private DismissListener dismissListener;

	public ActionCallbacks() {
	}

	/**
	 * 添加一个动作，按添加顺序执行
	 */
	public void addActionCallback(ActionCallback callback) {
		this.callbacks.add(callback);
	}

	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * An exception thrown by any action stops the later actions and the dismiss request.
	 */
	public void perform() {
		for (ActionCallback callback : this.callbacks) {
			callback.onAction();
		}
		if (this.dismissListener != null) {
			this.dismissListener.onDismissRequested();
		}
	}
}
