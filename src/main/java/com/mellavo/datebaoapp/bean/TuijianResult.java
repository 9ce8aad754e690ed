package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * Reply of /api2/recommend/statistics_product: the products the statistics can be asked for.
 */
public class TuijianResult {
	private List<TuijianBean> data;

	public List<TuijianBean> getData() {
		return data;
	}

	public static class TuijianBean {
		private int id;
		private String local_product_name;

		public int getId() {
			return id;
		}

		public String getLocal_product_name() {
			return local_product_name;
		}
	}
}
