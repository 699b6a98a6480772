/*
 * Holds a sender and message text pair, used in SystemProperties as payment filter entries.
 */
package com.fenberen.imuapp.model;

/**
 * 短信（发送方|内容）
 */
public class SmsObject {

	private String sender;
	private String content;

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
