/*
 * Passes only msg.what from messages sent to the package-visible handler on to an optional
 * listener. With the no-argument constructor, messages are ignored.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Handler;
import android.os.Message;

public final class MessageHandler {
	private MessageListener listener;

	public MessageHandler() {

	}

	public MessageHandler(MessageListener listener) {
		this.listener = listener;
	}

	Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			if (listener != null) {
				listener.onMessage(msg.what);
			}
		}
	};

	public interface MessageListener {
		void onMessage(int messageCode);
	}

}
