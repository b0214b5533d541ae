/*
 * Holds one word with its word id and write id, plus a flag saying whether it was right.
 */
package com.briverix.readinghelperstu.bean;

public class OneWord {

	private String word;
	private String wordid;
	private String writeid;
	/**
	 * Starts as true, so a word counts as right until setRight(false) is called.
	 */
	private boolean isRight=true;


	public String getWordid() {
		return wordid;
	}

	public void setWordid(String wordid) {
		this.wordid = wordid;
	}

	public String getWriteid() {
		return writeid;
	}

	public void setWriteid(String writeid) {
		this.writeid = writeid;
	}

	public boolean isRight() {
		return isRight;
	}

	public void setRight(boolean isRight) {
		this.isRight = isRight;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}
}
