/*
 * Loads the whole suggestion list into memory once, in the constructor, and then answers prefix
 * queries by scanning the list in order.
 */
package com.fenberen.imuapp.model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 本地提示词库（keyword.txt，UTF-8，每行“拼音|显示名”，无“|”的行拼音即显示名）
 */
public class KeywordList {

	private ArrayList<Keyword> keywords = new ArrayList<Keyword>();

	/**
	 * A null stream leaves the list empty, so every query returns an empty result.
	 */
	public KeywordList(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				int idx = line.indexOf('|');
				if (idx < 0) {
					// A line without a separator becomes its own spelling, lower-cased for
					// matching.
					keywords.add(new Keyword(line.toLowerCase(), line));
				} else {
					// Both halves are trimmed. For example "zjl | Jay" gives spelling "zjl" and
					// display name "Jay".
					keywords.add(new Keyword(line.substring(0, idx).trim().toLowerCase(), line.substring(idx + 1).trim()));
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按拼音或显示名的前缀查询提示词
	 */
	public ArrayList<Keyword> queryKeyword(String aInput) {
		ArrayList<Keyword> result = new ArrayList<Keyword>();
		// Null or blank input returns an empty list instead of the whole word list.
		if (aInput == null || aInput.trim().length() == 0) {
			return result;
		}
		String input = aInput.trim().toLowerCase();
		for (Keyword kw : keywords) {
			// Matching ignores case on both sides. For example input "J" becomes "j" and matches
			// display name "Jay"; results keep file order and may include a word matched through
			// either field.
			if (kw.getSpelling().startsWith(input) || kw.getDisplayName().toLowerCase().startsWith(input)) {
				result.add(kw);
			}
		}
		return result;
	}
}
