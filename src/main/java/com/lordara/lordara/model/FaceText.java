/*
 * Plain holder. The one-argument constructor leaves name null, and the two-argument one takes name
 * first, then text.
 */
package com.lordara.lordara.model;

/**
 * 表情转对象
 */
public class FaceText {
	/**
	 * 表情转義字符串
	 */
	public String text;
	/**
	 * 表情转義字符串对应的资源名称
	 */
	public String name;

	public FaceText(String text) {
		this.text = text;
	}

	public FaceText(String name, String text) {
		this.name = name;
		this.text = text;
	}
}
