/*
 * Maps a text file read-only into memory, guesses UTF-8 or GBK, and splits the text into screen
 * pages, with lines holding the wrapped lines of the current page. openBook must run first, and
 * draw lays out the page lazily when lines is empty. nextPage and previousPage move the byte range
 * and refill lines through pageDown; pageUp walks backwards paragraph by paragraph to find where
 * the previous page starts. Byte offsets for partly shown paragraphs come from re-encoding the
 * wrapped text in the chosen charset.
 */
package com.obvanex.appcloud.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 文本电子书的分页与绘制：按屏幕宽度折行、按行数分页，bufBegin/bufEnd 为当前页在文件中的字节范围
 */
public final class PageReader {

	private final int width;
	private final int height;
	public int marginWidth;
	public int marginHeight;
	private final int fontSize;
	private final int visibleWidth;
	private final int lineCount;

	private MappedByteBuffer buffer = null;
	private int bufLen = 0;
	private int bufBegin = 0;
	private int bufEnd = 0;
	private String charset = "GBK";
	private String title = "";

	private List<String> lines = new ArrayList<String>();
	private boolean firstPage = false;
	private boolean lastPage = false;

	private Bitmap background = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageReader(int w, int h) {
		width = w;
		height = h;
		// Example for a 480x800 view: fontSize 24, marginWidth 15, marginHeight 20+24=44,
		// visibleWidth 450, lineCount (800-88)/24 = 29.
		fontSize = Math.max(w / 20, 12);
		marginWidth = w / 32;
		marginHeight = h / 40 + fontSize;
		visibleWidth = width - marginWidth * 2;
		// At least one line per page, even on views too short for a full line.
		lineCount = Math.max((height - marginHeight * 2) / fontSize, 1);
		paint.setTextSize(fontSize);
		paint.setColor(Color.BLACK);
		infoPaint.setTextSize(fontSize * 2 / 3);
		infoPaint.setColor(Color.DKGRAY);
	}

	/**
	 * 书后有尾页：尾页由阅读界面在最后一页之后显示，分页到最后一页为止不变
	 */
	public void enableFooterPage() {
	}

	public void setBufBegin(int bufBegin) {
		this.bufBegin = bufBegin;
	}

	public void setBufEnd(int bufEnd) {
		this.bufEnd = bufEnd;
	}

	public int getBufBegin() {
		return bufBegin;
	}

	public void openBook(String path, String title) throws IOException {
		File file = new File(path);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			bufLen = (int) file.length();
			buffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, bufLen);
		} finally {
			// Closing the file is fine here because a mapped buffer stays valid after its channel
			// is closed.
			raf.close();
		}
		this.title = title == null ? "" : title;
		charset = isUtf8() ? "UTF-8" : "GBK";
		// Positions set through setBufBegin/setBufEnd before opening are clamped to the file, e.g.
		// a saved bufBegin past the end restarts at 0.
		if (bufBegin < 0 || bufBegin > bufLen) {
			bufBegin = 0;
		}
		if (bufEnd < bufBegin || bufEnd > bufLen) {
			bufEnd = bufBegin;
		}
		// Clearing lines makes the next draw lay out the page again from bufBegin.
		lines.clear();
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}

	public void draw(Canvas canvas) {
		// Lazy first layout: bufEnd is reset so pageDown reads forward from the page start.
		if (lines.size() == 0 && buffer != null) {
			bufEnd = bufBegin;
			lines = pageDown();
		}
		if (background == null) {
			// A fixed paper colour is used when no background bitmap is set.
			canvas.drawColor(0xfff6efd8);
		} else {
			canvas.drawBitmap(background, 0, 0, null);
		}
		int y = marginHeight;
		for (String line : lines) {
			y += fontSize;
			canvas.drawText(line, marginWidth, y, paint);
		}
		// The title sits in the top margin, half a font size above where the first text line area
		// starts.
		canvas.drawText(title, marginWidth, marginHeight - fontSize / 2, infoPaint);
		if (bufLen > 0) {
			// Progress is measured at the end of the page, e.g. bufEnd 5000 of bufLen 20000 shows
			// "25.0%".
			String percent = new DecimalFormat("#0.0").format(bufEnd * 100.0f / bufLen) + "%";
			canvas.drawText(percent, marginWidth, height - marginHeight / 2, infoPaint);
		}
	}

	public void previousPage() throws IOException {
		// At the start of the book only the firstPage flag changes and lines stays as it was.
		if (bufBegin <= 0) {
			bufBegin = 0;
			firstPage = true;
			return;
		}
		firstPage = false;
		lastPage = false;
		// pageUp leaves bufEnd equal to the new bufBegin, so pageDown lays the previous page out
		// forward exactly as it would be reached by paging down.
		pageUp();
		lines = pageDown();
	}

	public void nextPage() throws IOException {
		// At the end of the file only lastPage is set and the page stays.
		if (bufEnd >= bufLen) {
			lastPage = true;
			return;
		}
		lastPage = false;
		firstPage = false;
		// The next page starts at the byte where the current page ended.
		bufBegin = bufEnd;
		lines = pageDown();
	}

	public boolean isFirstPage() {
		return firstPage;
	}

	public boolean isLastPage() {
		return lastPage;
	}

	// 从 bufEnd 起读满一页，bufEnd 移到页尾
	private List<String> pageDown() {
		List<String> result = new ArrayList<String>();
		while (result.size() < lineCount && bufEnd < bufLen) {
			byte[] para = readParagraphForward(bufEnd);
			bufEnd += para.length;
			String paragraph = decode(para);
			String lineEnd = "";
			// The line terminator is stripped so breakText measures only visible text, but it is
			// kept in lineEnd for the byte arithmetic below.
			if (paragraph.endsWith("\r\n")) {
				lineEnd = "\r\n";
			} else if (paragraph.endsWith("\n")) {
				lineEnd = "\n";
			}
			paragraph = paragraph.substring(0, paragraph.length() - lineEnd.length());
			// An empty paragraph still takes one blank line.
			if (paragraph.length() == 0) {
				result.add(paragraph);
			}
			while (paragraph.length() > 0) {
				// breakText returns how many characters fit in visibleWidth.
				int size = paint.breakText(paragraph, true, visibleWidth, null);
				result.add(paragraph.substring(0, size));
				paragraph = paragraph.substring(size);
				// A full page stops mid-paragraph and leaves the rest in paragraph.
				if (result.size() >= lineCount) {
					break;
				}
			}
			// The unshown rest plus its terminator is re-encoded and subtracted, so bufEnd lands
			// on the first byte not shown.
			if (paragraph.length() != 0) {
				// 段落剩余部分留给下一页
				bufEnd -= encode(paragraph + lineEnd).length;
			}
		}
		return result;
	}

	// 从 bufBegin 向前退一页，bufBegin 移到上一页页首
	private void pageUp() {
		List<String> result = new ArrayList<String>();
		List<Integer> sizes = new ArrayList<Integer>();
		// Whole paragraphs are collected backwards until at least lineCount lines exist or the
		// file start is reached.
		while (result.size() < lineCount && bufBegin > 0) {
			byte[] para = readParagraphBack(bufBegin);
			// bufBegin now points at the start of this paragraph.
			bufBegin -= para.length;
			String paragraph = decode(para);
			int lineEndSize = 0;
			if (paragraph.endsWith("\r\n")) {
				lineEndSize = 2;
			} else if (paragraph.endsWith("\n")) {
				lineEndSize = 1;
			}
			paragraph = paragraph.substring(0, paragraph.length() - lineEndSize);
			List<String> paraLines = new ArrayList<String>();
			List<Integer> paraSizes = new ArrayList<Integer>();
			if (paragraph.length() == 0) {
				paraLines.add(paragraph);
				paraSizes.add(0);
			}
			while (paragraph.length() > 0) {
				int size = paint.breakText(paragraph, true, visibleWidth, null);
				paraLines.add(paragraph.substring(0, size));
				// The byte size of each wrapped line is kept so lines can later be dropped from
				// the front with exact offsets.
				paraSizes.add(encode(paragraph.substring(0, size)).length);
				paragraph = paragraph.substring(size);
			}
			// 换行符算在段落最后一行
			int last = paraSizes.size() - 1;
			paraSizes.set(last, paraSizes.get(last) + lineEndSize);
			// Prepending keeps document order while reading backwards.
			result.addAll(0, paraLines);
			sizes.addAll(0, paraSizes);
		}
		// Surplus lines are dropped from the front, with bufBegin advancing by their byte sizes;
		// e.g. 33 lines collected for lineCount 29 drops the first 4.
		while (result.size() > lineCount) {
			bufBegin += sizes.remove(0);
			result.remove(0);
		}
		bufEnd = bufBegin;
	}

	/**
	 * Returns the bytes from `from` through the next 0x0a inclusive, or up to the end of the file.
	 */
	private byte[] readParagraphForward(int from) {
		int i = from;
		while (i < bufLen) {
			if (buffer.get(i++) == 0x0a) {
				break;
			}
		}
		byte[] buf = new byte[i - from];
		for (int j = 0; j < buf.length; j++) {
			buf[j] = buffer.get(from + j);
		}
		return buf;
	}

	/**
	 * Returns the bytes [i, from), where i is the file start or a byte just after a 0x0a; a
	 * newline at from-1 belongs to the returned paragraph.
	 */
	private byte[] readParagraphBack(int from) {
		int i = from - 1;
		// 跳过上一段结尾的换行符
		while (i > 0) {
			if (buffer.get(i - 1) == 0x0a) {
				break;
			}
			i--;
		}
		byte[] buf = new byte[from - i];
		for (int j = 0; j < buf.length; j++) {
			buf[j] = buffer.get(i + j);
		}
		return buf;
	}

	private String decode(byte[] bytes) {
		try {
			// An unsupported charset name raises UnsupportedEncodingException, an IOException, so
			// decoding falls back to the platform default; encode does the same.
			return new String(bytes, charset);
		} catch (IOException e) {
			return new String(bytes);
		}
	}

	private byte[] encode(String text) {
		try {
			return text.getBytes(charset);
		} catch (IOException e) {
			return text.getBytes();
		}
	}

	// 文件开头是合法 UTF-8 时按 UTF-8 读，否则按 GBK 读
	private boolean isUtf8() {
		// Only the first 4096 bytes at most are checked; an empty file decodes as empty and counts
		// as UTF-8.
		int size = Math.min(bufLen, 4096);
		byte[] head = new byte[size];
		for (int i = 0; i < size; i++) {
			head[i] = buffer.get(i);
		}
		// 截断处可能落在多字节字符中间，去掉末尾不完整的字符
		int end = size;
		// Removes continuation bytes (10xxxxxx) from the last four positions at most.
		while (end > 0 && end > size - 4 && (head[end - 1] & 0xc0) == 0x80) {
			end--;
		}
		// Then drops the lead byte (11xxxxxx) of the cut character, e.g. a three-byte character
		// cut after its second byte loses both bytes.
		if (end > 0 && (head[end - 1] & 0xc0) == 0xc0) {
			end--;
		}
		try {
			// A strict decoder throws on any malformed sequence, which selects GBK; pure ASCII
			// text passes as UTF-8.
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(head, 0, end));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
