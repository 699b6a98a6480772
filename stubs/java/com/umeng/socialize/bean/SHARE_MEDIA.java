/*
 * Stand-in for the platform list of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * Only the platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, WEIXIN, TENCENT, WEIXIN_CIRCLE, SMS, QQ, QZONE, DOUBAN, RENREN, EMAIL
}
