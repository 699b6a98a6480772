/*
 * Opens more.html in a fresh host, then drives the comment bar held by the activity's
 * apiManager.comment. It checks the bar's default comments, the text sent to the page as a
 * single-quoted JS argument, the toast for empty input, and a bar set up by setAttribute without
 * defaults. host.report drains what was seen, so each check covers only what followed the previous
 * report.
 */
package com.obvanex.appcloud.core.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.CommentAPI;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;
import host.PageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class CommentJobTest {

	@Test
	public void theLayoutsBarOffersADefaultCommentAndSendsTheTypedOneToThePage() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		host.waitMs(500);
		host.link("blank:" + Host.SERVER + "app/more.html");
		host.waitMs(1500);
		CommentBar bar = ((AppcloudActivity) host.top()).apiManager.comment.mCommentPanel;
		// The defaults come from the page layout's config, in the same order.
		assertEquals(Arrays.asList("好听", "赞一个", "Nice tune"), bar.defaultComments);
		// The input box starts filled with one of the defaults.
		assertTrue(bar.defaultComments.contains(bar.commentInput.getText().toString()));
		host.report();

		// sent as a JS string: quotes escaped, characters outside the plain plane left out; then a default again
		host.type("comment_input", "Lovely tune, isn't it");
		host.tap("发送");
		// The apostrophe arrives escaped as \' inside the single-quoted argument.
		assertTrue(host.report().contains("to the page: javascript:onComment('Lovely tune, isn\\'t it')\n"));
		// After a send the box is refilled with a default.
		assertTrue(bar.defaultComments.contains(bar.commentInput.getText().toString()));
		// The surrogate pair after 好听 is dropped, leaving only 好听.
		host.type("comment_input", "好听\uD83D\uDE00");
		host.tap("发送");
		assertTrue(host.report().contains("to the page: javascript:onComment('好听')\n"));

		// nothing typed: the user is asked for text, the page gets nothing
		host.type("comment_input", " ");
		// A single space counts as nothing typed.
		host.tap("发送");
		String seen = host.report();
		assertTrue(seen, seen.contains("toast: 请输入内容") && !seen.contains("onComment"));

		// a bar whose config names no default comments: a sent comment leaves the box empty
		CommentAPI comment = ((AppcloudActivity) host.top()).apiManager.comment;
		comment.onGotNewStyle();
		comment.setAttribute(new JSONObject("{\"visible\":true,\"commentBar\":{\"commentJs\":\"onComment\"}}"));
		// Runs pending main-thread work so the bar rebuilt by setAttribute is in place before
		// typing.
		host.settle();
		host.type("comment_input", "Nice");
		host.tap("发送");
		assertTrue(host.report().contains("to the page: javascript:onComment('Nice')\n"));
		// Without defaults, the box is left empty after sending.
		assertEquals("", comment.mCommentPanel.commentInput.getText().toString());
	}
}
