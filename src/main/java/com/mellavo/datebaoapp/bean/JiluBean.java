/*
 * Holds one page of withdrawal records: data wraps a list of entries, each with a creation time as
 * text and an amount as an int.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * Reply of /api2/recommend/get_cash_record_list: one page of withdrawal records.
 */
public class JiluBean {
	private Data data;

	public Data getData() {
		return data;
	}

	/**
	 * The page body; its list is the records in the order the reply gives them.
	 */
	public static class Data {
		private List<Content> list;

		public List<Content> getList() {
			return list;
		}

		public static class Content {
			private String create_time;
			private int money;

			public String getCreate_time() {
				return create_time;
			}

			public int getMoney() {
				return money;
			}
		}
	}
}
