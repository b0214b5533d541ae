/*
 * Holds one textbook authorisation as subject, grade and publisher strings, through plain getters
 * and setters with no checks.
 */
package com.briverix.readinghelperstu.bean;

//教材授权
public class Auth {

	private String subject;//学科
	private String grade;//年级
	private String publisher;//出版社

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
}
