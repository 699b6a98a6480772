/*
 * Stand-in for the request of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
