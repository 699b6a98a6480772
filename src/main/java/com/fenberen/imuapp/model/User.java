/*
 * Holds the logged-in user's profile; only userId can be read back, and every other field can only
 * be written.
 */
package com.fenberen.imuapp.model;

/**
 * 登录用户（Login / LoginForThirdParty 的返回）
 */
public class User {

	private int userId;
	private String nickName;
	private String mobileNumber;
	private String interest;
	private String sex;
	private String birthday;
	private String city;
	private String signing;
	private String image;
	private String otherCountId;
	private String otherCountType;
	private boolean thirdPartyLogin;
	private String sessionId;
	private int exp;
	private int level;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setSigning(String signing) {
		this.signing = signing;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setOtherCountId(String otherCountId) {
		this.otherCountId = otherCountId;
	}

	public void setOtherCountType(String otherCountType) {
		this.otherCountType = otherCountType;
	}

	public void setThirdPartyLogin(boolean thirdPartyLogin) {
		this.thirdPartyLogin = thirdPartyLogin;
	}

	/**
	 * Separate from MusicApplication's sessionId, so setting one does not update the other.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
