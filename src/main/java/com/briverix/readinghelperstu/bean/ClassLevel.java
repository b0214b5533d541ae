/*
 * Pairs a class name with its id, both strings, through plain getters and setters.
 */
package com.briverix.readinghelperstu.bean;

//班级
public class ClassLevel {

	private String cname;//班级名称
	private String cid;//班级id

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}
}
