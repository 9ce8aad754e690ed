/*
 * One topic: an id kept as a string, and a title.
 */
package com.mellavo.datebaoapp.bean;

/**
 * 一个话题
 */
public class TopicListItem {
	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
