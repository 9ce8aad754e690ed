/*
 * One comment on a topic: its text, the author's name, the creation time and an image, all kept as
 * strings.
 */
package com.mellavo.datebaoapp.bean;

/**
 * 一条话题评论
 */
public class TopicCommotItem {
	private String content;
	private String username;
	private String create_time;
	private String img;

	public String getContent() {
		return content;
	}

	public String getUsername() {
		return username;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getImg() {
		return img;
	}
}
