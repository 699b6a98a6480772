/*
 * Reads an ebook config node into the EbookConfig held in bookConfig, then starts
 * EbookReaderActivity with those values as intent extras and a slide transition. bookConfig lives
 * as long as this launcher. Fields from bookoptions are written only when their nodes exist, so a
 * call without them keeps the values an earlier call left behind.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.EbookReaderActivity;
import com.obvanex.appcloud.core.data.EbookConfig;
import com.obvanex.appcloud.ebook.PageEndAttribute;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONObject;

/**
 * 根据配置打开电子书阅读界面
 */
public final class EbookLauncher {

	public static String ebookTag = "ebook";

	public EbookConfig bookConfig;
	private AppcloudActivity activity;

	public EbookLauncher(AppcloudActivity activity) {
		this.activity = activity;
		bookConfig = new EbookConfig(activity);
	}

	/**
	 * 根据配置项{"ebook":{"bookUrl":"..."
	 * ,"bookTitle":"测试图书", "bookoptions":{"client_download_button": {"href":
	 * "...", "text": "下载客户端", "show": 1}, "book_link_button":
	 * {"href": "...", "text": "阅读原创文章", "show": 1},
	 * "show_footer_page": 0 } } }
	 * 
	 * @param attrNode
	 *            属性节点
	 */
	public final void openEbook(final JSONObject attrNode) {
		// A null node opens nothing.
		if (attrNode != null) {
			bookConfig.bookUrl = JsonUtil.getString(attrNode, "bookUrl", null);
			// A missing bookTitle falls back to this built-in default title, while a missing
			// bookUrl becomes null.
			bookConfig.bookTitle = JsonUtil.getString(attrNode, "bookTitle",
					"\u968f\u610f\u9605\u8bfb");
			JSONObject bookoptions = JsonUtil.getChildJSONObject(attrNode, "bookoptions");
			if (bookoptions != null) {
				JSONObject client_download_buttonNode = JsonUtil.getChildJSONObject(bookoptions, "client_download_button");
				JSONObject book_link_buttonNode = JsonUtil.getChildJSONObject(bookoptions, "book_link_button");
				// show_footer_page and the two show flags default to 0 when absent from their
				// node, and href and text default to null.
				bookConfig.showFooterPage = JsonUtil.getInt(bookoptions, "show_footer_page", 0);
				if (client_download_buttonNode != null) {
					bookConfig.downloadButtonHref = JsonUtil.getString(client_download_buttonNode, "href", null);
					bookConfig.downloadButtonText = JsonUtil.getString(client_download_buttonNode, "text", null);
					bookConfig.downloadButtonShow = JsonUtil.getInt(client_download_buttonNode, "show", 0);
				}
				if (book_link_buttonNode != null) {
					bookConfig.linkButtonHref = JsonUtil.getString(book_link_buttonNode, "href", null);
					bookConfig.linkButtonText = JsonUtil.getString(book_link_buttonNode, "text", null);
					bookConfig.linkButtonShow = JsonUtil.getInt(book_link_buttonNode, "show", 0);
				}
			}
			// Each button's settings are copied into one PageEndAttribute so they can travel as a
			// single intent extra.
			PageEndAttribute downloadButton = new PageEndAttribute();
			PageEndAttribute linkButton = new PageEndAttribute();
			downloadButton.setHref(this.bookConfig.downloadButtonHref);
			downloadButton.setText(this.bookConfig.downloadButtonText);
			downloadButton.setShow(this.bookConfig.downloadButtonShow);

			linkButton.setHref(this.bookConfig.linkButtonHref);
			linkButton.setText(this.bookConfig.linkButtonText);
			linkButton.setShow(this.bookConfig.linkButtonShow);

			// The reader activity receives everything through these named extras.
			Intent reader = new Intent(activity,
					EbookReaderActivity.class);
			reader.putExtra("bookUrl", this.bookConfig.bookUrl);
			reader.putExtra("bookTitle", this.bookConfig.bookTitle);
			reader.putExtra("client_download_button", downloadButton);
			reader.putExtra("book_link_button", linkButton);
			reader.putExtra("show_footer_page", this.bookConfig.showFooterPage);
			activity.startActivity(reader);
			// overridePendingTransition must follow startActivity to apply to this launch. The new
			// screen slides in from the left while the current one slides out to the right.
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
}
