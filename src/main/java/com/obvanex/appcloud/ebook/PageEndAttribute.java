/*
 * Serializable bean for one end-page button. The setter names differ from the getters: setHref
 * fills what getUrl returns, and setShow fills getShowFlag.
 */
package com.obvanex.appcloud.ebook;

import java.io.Serializable;

/**
 * 电子书尾页上的按钮：链接、文字、是否显示（1 显示）
 */
public class PageEndAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String text;
	private int showFlag;

	public String getUrl() {
		return url;
	}

	public void setHref(String href) {
		this.url = href;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getShowFlag() {
		return showFlag;
	}

	public void setShow(int show) {
		this.showFlag = show;
	}
}
