/*
 * Draws the current song's LRC lyrics, with the line being sung highlighted and centered and the
 * other lines stacked above and below it. The lines live in a static LyricLoader, which parses a
 * file into a time-sorted list and looks up the line for a playback position. setSong clears the
 * lines when the song changes, updateTime stores the index for the given position, and onDraw lays
 * the lines out around that index. With no lines loaded, only the title is drawn.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词页：按播放进度显示当前歌曲的歌词（LRC），当前行高亮并居中
 */
public class LyricView extends View {

	/** 歌词加载器，播放页只有一个歌词视图，歌词行由它保存 */
	public static final LyricLoader lyricLoader = new LyricLoader();

	private SongItem song;
	/**
	 * -1 means no line has started yet; volatile because updateTime may run off the UI thread.
	 */
	private volatile int currentLine = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 30dp in pixels; it sets the vertical distance between line baselines.
	 */
	private final int lineHeight;

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * density);
		paint.setColor(Color.WHITE);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setTextSize(18 * density);
		currentPaint.setColor(0xff69bfa2);
		// Text sizes and spacing are scaled by density, for example 16dp becomes 32px at density
		// 2.
		lineHeight = (int) (30 * density);
	}

	/**
	 * 切换歌曲时清除上一首的歌词
	 */
	public void setSong(SongItem song) {
		// Compares with SongItem.equals, so a new object for the same song keeps the loaded lines;
		// a null argument always clears.
		if (this.song == null || !this.song.equals(song)) {
			lyricLoader.clear();
			currentLine = -1;
		}
		this.song = song;
		// postInvalidate allows the call from a non-UI thread.
		postInvalidate();
	}

	/**
	 * 按播放位置（毫秒）选出当前行
	 */
	public void updateTime(int ms) {
		// Only stores the index; the view shows it the next time it draws.
		currentLine = lyricLoader.indexAt(ms);
	}

	public void release() {
		lyricLoader.clear();
		song = null;
		currentLine = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<LyricLine> lines = lyricLoader.lines;
		float x = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		if (lines.isEmpty()) {
			if (song != null && song.getTitle() != null) {
				canvas.drawText(song.getTitle(), x, centerY, paint);
			}
			return;
		}
		// Clamped to the last line. When no line has started, base is 0, so the first line is
		// centered and nothing is highlighted.
		int current = Math.min(currentLine, lines.size() - 1);
		int base = current < 0 ? 0 : current;
		for (int i = 0; i < lines.size(); i++) {
			float y = centerY + (i - base) * lineHeight;
			// Lines more than one lineHeight outside the view are skipped.
			if (y < -lineHeight || y > getHeight() + lineHeight) {
				continue;
			}
			canvas.drawText(lines.get(i).text, x, y, i == current ? currentPaint : paint);
		}
	}

	/** 一行歌词：开始时间（毫秒）与文字 */
	public static final class LyricLine {
		public final int time;
		public final String text;

		LyricLine(int time, String text) {
			this.time = time;
			this.text = text;
		}
	}

	/**
	 * 解析 LRC 文件：[mm:ss.xx]歌词，一行可带多个时间标签，其他标签（[ar:] [ti:] 等）忽略
	 */
	public static final class LyricLoader {
		/**
		 * Matches [mm:ss], [mm:ss.xx] or [mm:ss:xx]; tags such as [ar:...] have letters, do not
		 * match, and leave the line with no times.
		 */
		private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

		/**
		 * Replaced whole rather than edited, so a reader that keeps a reference always sees one
		 * complete list.
		 */
		volatile List<LyricLine> lines = Collections.emptyList();

		public void load(File file) {
			List<LyricLine> parsed = new ArrayList<LyricLine>();
			try {
				for (String line : readText(file).split("\r\n|\r|\n")) {
					Matcher m = TIME_TAG.matcher(line);
					List<Integer> times = new ArrayList<Integer>();
					int end = 0;
					// Only tags that follow each other from the start of the line count; the first
					// gap ends the loop, and the rest of the line is the text.
					while (m.find() && m.start() == end) {
						// For example "[01:02.5]" gives (1*60+2)*1000 = 62000.
						int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
						String fraction = m.group(3);
						if (fraction != null) {
							// The fraction is padded or cut to three digits: "5" becomes "500",
							// giving 62500, and "12" becomes "120".
							ms += Integer.parseInt((fraction + "00").substring(0, 3));
						}
						times.add(ms);
						end = m.end();
					}
					String text = line.substring(end).trim();
					// A line with several tags adds one entry per time with the same text;
					// untagged lines add nothing.
					for (int time : times) {
						parsed.add(new LyricLine(time, text));
					}
				}
			} catch (IOException e) {
				// readText fails before any parsing starts, so the loaded list becomes empty.
				Log.i("LyricView", "load lyric failed: " + e.getMessage());
			}
			// Sorted so that indexAt can stop at the first line that starts later than the
			// position.
			Collections.sort(parsed, new Comparator<LyricLine>() {
				@Override
				public int compare(LyricLine a, LyricLine b) {
					return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
				}
			});
			lines = parsed;
		}

		/**
		 * @return 播放到 ms 时正在唱的行，尚未到第一行时为 -1
		 */
		public int indexAt(int ms) {
			// A local copy, so a concurrent load or clear cannot swap the list during the scan.
			List<LyricLine> current = lines;
			int index = -1;
			// For example with times 0, 5000 and 9000, ms 6000 gives 1 and ms 9000 gives 2.
			for (int i = 0; i < current.size() && current.get(i).time <= ms; i++) {
				index = i;
			}
			return index;
		}

		void clear() {
			lines = Collections.emptyList();
		}

		// 歌词文件多为 UTF-8，不是合法 UTF-8 时按 GBK 读
		private static String readText(File file) throws IOException {
			FileInputStream in = new FileInputStream(file);
			byte[] data;
			try {
				data = new byte[(int) file.length()];
				int read = 0;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends.
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			} finally {
				in.close();
			}
			try {
				// A decoder set to REPORT throws on malformed UTF-8 instead of inserting
				// replacement characters, which triggers the GBK fallback.
				return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(data)).toString();
			} catch (CharacterCodingException e) {
				return new String(data, "GBK");
			}
		}
	}
}
