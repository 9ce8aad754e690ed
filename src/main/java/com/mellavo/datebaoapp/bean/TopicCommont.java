/*
 * Wraps the comment list of one topic in the res field.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * 话题评论列表：/api2/util/topicCommontList
 */
public class TopicCommont {
	private List<TopicCommotItem> res;

	public List<TopicCommotItem> getRes() {
		return res;
	}
}
