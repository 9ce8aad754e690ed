/*
 * Carries the contact list between screens. It and FrequentItem are Serializable, so
 * FrequentuserDialogActivity can receive the bean via getSerializableExtra and return one item as
 * the "item" extra.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 常用联系人列表（/api2/personal/frequentuser 的 data）
 */
public class FrequentuserBean implements Serializable {

	private List<FrequentItem> data;

	public List<FrequentItem> getData() {
		return data;
	}

	public static class FrequentItem implements Serializable {

		private String id_number;
		private String name;
		private String mobile;

		public String getId_number() {
			return id_number;
		}

		public String getName() {
			return name;
		}

		public String getMobile() {
			return mobile;
		}
	}
}
