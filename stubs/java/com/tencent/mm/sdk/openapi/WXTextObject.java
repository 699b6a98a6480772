/*
 * Stand-in for the text message object of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
