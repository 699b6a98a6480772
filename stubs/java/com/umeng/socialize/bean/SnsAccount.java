/*
 * Stand-in for a signed-in platform account of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * The stand-in signs nobody in, so no account is ever made; the getters are the ones the app reads.
 */
package com.umeng.socialize.bean;

public class SnsAccount {
	private String accountIconUrl;
	private Gender gender;
	private String userName;
	private String usid;

	public String getAccountIconUrl() {
		return accountIconUrl;
	}

	public Gender getGender() {
		return gender;
	}

	public String getUserName() {
		return userName;
	}

	public String getUsid() {
		return usid;
	}
}
