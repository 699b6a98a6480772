/*
 * An immutable pair for suggestions; KeywordList stores spelling in lower case while displayName
 * keeps its original case.
 */
package com.fenberen.imuapp.model;

/**
 * 搜索提示词
 */
public class Keyword {

	private String spelling;
	private String displayName;

	public Keyword(String spelling, String displayName) {
		this.spelling = spelling;
		this.displayName = displayName;
	}

	public String getSpelling() {
		return spelling;
	}

	public String getDisplayName() {
		return displayName;
	}
}
