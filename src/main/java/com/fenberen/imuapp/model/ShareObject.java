/*
 * Serializable description of one item to share; its type picks which of the text, image or
 * web-page fields apply.
 */
package com.fenberen.imuapp.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 微信分享内容：0 文字，1 图片，2 网页
 */
public class ShareObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String text;
	/**
	 * transient, so the Bitmap is not serialized and is null after deserialization; imageUrl
	 * survives.
	 */
	private transient Bitmap image;
	private String imageUrl;
	private String webPageUrl;
	private String webPageTitle;
	private String webPageDescription;

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getWebPageUrl() {
		return webPageUrl;
	}

	public String getWebPageTitle() {
		return webPageTitle;
	}

	public String getWebPageDescription() {
		return webPageDescription;
	}
}
