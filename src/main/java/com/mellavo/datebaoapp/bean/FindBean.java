/*
 * Wraps the data object of the article-list response: a heading title and the list of
 * FindBeanDataItem articles, with getters only.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * 发现页文章列表：/api2/find/ajaxArticleListById
 */
public class FindBean {
	private FindBeanData data;

	public FindBeanData getData() {
		return data;
	}

	public static class FindBeanData {
		private String title;
		private List<FindBeanDataItem> list;

		public String getTitle() {
			return title;
		}

		public List<FindBeanDataItem> getList() {
			return list;
		}
	}
}
