/*
 * Stand-in for the error of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

	public SocializeException(String message) {
		super(message);
	}
}
