/*
 * Plain holder of public ebook fields filled by other code. The constructor ignores its Context
 * and leaves every field at the Java default of null or 0.
 */
package com.obvanex.appcloud.core.data;

import android.content.Context;

/**
 * 电子书配置：书的地址与标题，尾页的"下载客户端"与"继续阅读"按钮
 */
public final class EbookConfig {

	public String bookUrl;
	public String bookTitle;
	public int showFooterPage;
	public String downloadButtonHref;
	public String downloadButtonText;
	public int downloadButtonShow;
	public String linkButtonHref;
	public String linkButtonText;
	public int linkButtonShow;

	public EbookConfig(Context context) {
	}
}
