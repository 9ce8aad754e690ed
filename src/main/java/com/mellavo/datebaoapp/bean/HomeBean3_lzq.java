package com.mellavo.datebaoapp.bean;

/**
 * One age column of the home page; extend1 holds its two lines as "a#b".
 */
public class HomeBean3_lzq {
	private String url;
	private String id;
	private String icon_url;
	private String title;
	private String extend1;

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public String getTitle() {
		return title;
	}

	public String getExtend1() {
		return extend1;
	}
}
