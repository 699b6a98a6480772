/*
 * Stand-in for the send-message request of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		public WXMediaMessage message;
		/** 0: a chat, 1: Moments */
		public int scene;
	}
}
