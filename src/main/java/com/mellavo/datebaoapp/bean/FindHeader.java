/*
 * Holds the two column lists of the find page's header, ordinary and recommended, each item a
 * title and URL. FindHeader1Adapter and FindHeader2Adapter display those titles.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * 发现页头部：/api2/find/zone
 */
public class FindHeader {
	private FindHeaderData data;

	public FindHeaderData getData() {
		return data;
	}

	public static class FindHeaderData {
		private List<FindHeaderDataItem> category_ordinary;
		private List<FindHeaderDataItem> category_recommended;

		public List<FindHeaderDataItem> getCategory_ordinary() {
			return category_ordinary;
		}

		public List<FindHeaderDataItem> getCategory_recommended() {
			return category_recommended;
		}

		public static class FindHeaderDataItem {
			private String title;
			private String url;

			public String getTitle() {
				return title;
			}

			public String getUrl() {
				return url;
			}
		}
	}
}
