/*
 * Wraps the list of topics in the res field.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * 保险堂话题列表：/api2/util/topicList
 */
public class TopicList {
	private List<TopicListItem> res;

	public List<TopicListItem> getRes() {
		return res;
	}
}
