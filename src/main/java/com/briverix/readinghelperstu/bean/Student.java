/*
 * Carries one classmate's reading recording: assignment id, pupil name, recording address, praise
 * count, length in seconds, whether it was already praised, and the pupil's id. Every value is
 * kept as a string. Being Serializable, a whole object can be written out and read back.
 */
package com.briverix.readinghelperstu.bean;

import java.io.Serializable;

//同学的朗读作品
public class Student implements Serializable {

	/**
	 * A fixed serial version keeps serialized copies readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String id;//作业分配id
	private String name;//学生姓名
	private String url;//录音地址
	private String up;//点赞数
	private String fileLength;//录音时长(秒)
	private String flag;//是否点过赞
	private String personId;//学生id

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUp() {
		return up;
	}

	public void setUp(String up) {
		this.up = up;
	}

	public String getFileLength() {
		return fileLength;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}
}
