/*
 * Stand-in for the response of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 * The error codes are the values WeChat sends back.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
