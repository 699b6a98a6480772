/*
 * Holds one extended radio entry; the fields are write-only here and are filled by whoever parses
 * the configuration.
 */
package com.fenberen.imuapp.model;

/**
 * 扩展电台（ExtRadios：名称,类型,新标记[,图片地址]）
 */
public class ExtRadios {

	private String radioName;
	private int radioType;
	private int newFlag;
	private String imageUrl;

	public void setRadioName(String radioName) {
		this.radioName = radioName;
	}

	public void setRadioType(int radioType) {
		this.radioType = radioType;
	}

	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
