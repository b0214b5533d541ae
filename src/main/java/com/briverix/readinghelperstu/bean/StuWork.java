/*
 * Plain holder for one student assignment, kept entirely as string fields (ids, title, timestamp
 * and completion data), each read and written through a getter and setter with no checks.
 */
package com.briverix.readinghelperstu.bean;

//所有作业
public class StuWork {

	private String flag;
	private String id;
	
	private String workid;//作业id
	private String timestamp;
	private String worktitle;//作业标题

	private String up;
	/**
	 * Completion is kept as a string, not a boolean, so callers compare text rather than test a
	 * flag.
	 */
	private String isFinished;//是否完成

	/**
	 * The completion ratio is also a string; nothing here parses it or bounds it to a range.
	 */
	private String percent;//完成比例
	
	
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getWorkid() {
		return workid;
	}
	public void setWorkid(String workid) {
		this.workid = workid;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getWorktitle() {
		return worktitle;
	}
	public void setWorktitle(String worktitle) {
		this.worktitle = worktitle;
	}
	public String getUp() {
		return up;
	}
	public void setUp(String up) {
		this.up = up;
	}
	public String getIsFinished() {
		return isFinished;
	}
	public void setIsFinished(String isFinished) {
		this.isFinished = isFinished;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
}
