/*
 * Holds one carousel banner: image URL, target URL, title and description, all strings with
 * getters only.
 */
package com.mellavo.datebaoapp.bean;

/**
 * One banner of the home carousel.
 */
public class HomeBean {
	private String img_url;
	private String url;
	private String title;
	private String desc;

	public String getImg_url() {
		return img_url;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
}
