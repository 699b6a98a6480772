/*
 * Stand-in for the share board configuration of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * One configuration for the app: the platforms added to the board (sso handlers' addToSocialSDK), their order,
 * and the board listener.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
	private static final SocializeConfig config = new SocializeConfig();

	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
	private final List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>();
	private SocializeListeners.UMShareBoardListener boardListener;

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public synchronized void addPlatform(SHARE_MEDIA platform) {
		if (!platforms.contains(platform)) {
			platforms.add(platform);
		}
	}

	public synchronized void removePlatform(SHARE_MEDIA... toRemove) {
		platforms.removeAll(Arrays.asList(toRemove));
	}

	/** the listed platforms come first on the board, the others after them */
	public synchronized void setPlatformOrder(SHARE_MEDIA... first) {
		order.clear();
		order.addAll(Arrays.asList(first));
	}

	/** the board's platforms in board order */
	public synchronized List<SHARE_MEDIA> getPlatforms() {
		List<SHARE_MEDIA> board = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA platform : order) {
			if (platforms.contains(platform)) {
				board.add(platform);
			}
		}
		for (SHARE_MEDIA platform : platforms) {
			if (!board.contains(platform)) {
				board.add(platform);
			}
		}
		return board;
	}

	/** a share goes to Android's share sheet, not through a platform's own client: there is no sso handler to remove */
	public void removeSsoHandler(SHARE_MEDIA platform) {
	}

	public synchronized void setShareBoardListener(SocializeListeners.UMShareBoardListener listener) {
		boardListener = listener;
	}

	public synchronized SocializeListeners.UMShareBoardListener getShareBoardListener() {
		return boardListener;
	}

	public synchronized void cleanListeners() {
		boardListener = null;
	}
}
