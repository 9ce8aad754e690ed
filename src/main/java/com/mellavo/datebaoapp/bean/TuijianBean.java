/*
 * Holds the list of products an agent can recommend. Each item has the product page address, its
 * local name, the brokerage and a limit text, plus a title, text, image and address used when the
 * product is shared.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * Reply of /api2/recommend/activitylist: the products an agent can recommend.
 */
public class TuijianBean {
	private List<TuiJianItem> data;

	public List<TuiJianItem> getData() {
		return data;
	}

	/**
	 * One recommendable product; the share_ fields are kept apart from product_url, so the shared
	 * link can differ from the product page.
	 */
	public static class TuiJianItem {
		private String product_url;
		private String local_product_name;
		private String brokerage;
		private String limit_text;
		private String share_content;
		private String share_title;
		private String share_image;
		private String share_url;

		public String getProduct_url() {
			return product_url;
		}

		public String getLocal_product_name() {
			return local_product_name;
		}

		public String getBrokerage() {
			return brokerage;
		}

		public String getLimit_text() {
			return limit_text;
		}

		public String getShare_content() {
			return share_content;
		}

		public String getShare_title() {
			return share_title;
		}

		public String getShare_image() {
			return share_image;
		}

		public String getShare_url() {
			return share_url;
		}
	}
}
