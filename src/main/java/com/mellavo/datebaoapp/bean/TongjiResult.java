/*
 * Holds the daily statistics rows. Each row keeps the date, the brokerage and the valid and
 * invalid counts as strings, so callers parse them before doing any arithmetic.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * Reply of /api2/recommend/statistics_search: one row a day.
 */
public class TongjiResult {
	private List<TongjiBean> data;

	public List<TongjiBean> getData() {
		return data;
	}

	/**
	 * One day of the statistics; all four values stay as the reply's text.
	 */
	public static class TongjiBean {
		private String date;
		private String brokerage;
		private String count_valid;
		private String count_invalid;

		public String getDate() {
			return date;
		}

		public String getBrokerage() {
			return brokerage;
		}

		public String getCount_valid() {
			return count_valid;
		}

		public String getCount_invalid() {
			return count_invalid;
		}
	}
}
