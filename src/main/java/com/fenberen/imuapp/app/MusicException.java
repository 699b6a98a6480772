/*
 * Carries a server error to callers, keeping the numeric code beside the description that becomes
 * the exception message.
 */
package com.fenberen.imuapp.app;

/**
 * 服务器返回的错误（exId / exDesc）
 */
public class MusicException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public MusicException(int errorCode, String errorDesc) {
		super(errorDesc);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
