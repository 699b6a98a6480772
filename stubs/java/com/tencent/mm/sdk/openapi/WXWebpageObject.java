/*
 * Stand-in for the web page message object of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
