package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * Reply of /claims/ajaxUploadImage: the images uploaded for the order.
 */
public class LipeiBean {
	private List<LipeiBeanItem> data;

	public List<LipeiBeanItem> getData() {
		return data;
	}

	public static class LipeiBeanItem {
		private String image;

		public String getImage() {
			return image;
		}
	}
}
