package com.mellavo.datebaoapp.bean;

/**
 * The answer of /api2/util/ajaxHomeSpell: one page of the group-buy list.
 */
public class HomePindanBean {
	private HomePindanBeanData data;

	public HomePindanBeanData getData() {
		return data;
	}
}
