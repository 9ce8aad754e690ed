package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * The answer of /api2/util/indexlist: banners, the main card and the three age columns.
 */
public class HomePageBean {
	private List<HomeBean> data;
	private List<HomeBean2_item> currentmain;
	private List<HomeBean3_lzq> lzq;

	public List<HomeBean> getData() {
		return data;
	}

	public List<HomeBean2_item> getCurrentmain() {
		return currentmain;
	}

	public List<HomeBean3_lzq> getLzq() {
		return lzq;
	}
}
