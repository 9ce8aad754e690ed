/*
 * Holds the main feature card of the home page: two image URLs, title, subtitle, description and a
 * linkto target, with getters only and no setters.
 */
package com.mellavo.datebaoapp.bean;

/**
 * The main card of the home page (本期主打).
 */
public class HomeBean2_item {
	/**
	 * A separate image field from img_url; which one is shown is left to the screen that reads
	 * this card.
	 */
	private String oneimg_url;
	private String img_url;
	private String description;
	private String subtitle;
	private String title;
	private String linkto;

	public String getOneimg_url() {
		return oneimg_url;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getDescription() {
		return description;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getLinkto() {
		return linkto;
	}
}
