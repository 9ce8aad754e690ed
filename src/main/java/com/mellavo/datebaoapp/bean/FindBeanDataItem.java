/*
 * Holds one article of the find page: id, detail-page URL, image, title, keyword array, subtitle
 * and counters. Every field except articleImageAddPraise has a setter. Comment counts are ints,
 * while praise and visitation are strings.
 */
package com.mellavo.datebaoapp.bean;

/**
 * 发现页的一篇文章
 */
public class FindBeanDataItem {
	private String id;
	private String articleInfoUrl;
	private String img;
	private String title;
	/**
	 * Stays null until set, because nothing here gives a default array.
	 */
	private String[] keywords;
	private int commentCount;
	private String praise;
	private String subtitle;
	private String visitation;
	/**
	 * Has no setter, so it keeps whatever value it was built or parsed with, which is 0 by
	 * default.
	 */
	private int articleImageAddPraise;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getArticleInfoUrl() {
		return articleInfoUrl;
	}

	public void setArticleInfoUrl(String articleInfoUrl) {
		this.articleInfoUrl = articleInfoUrl;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String[] getKeywords() {
		return keywords;
	}

	public void setKeywords(String[] keywords) {
		this.keywords = keywords;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getPraise() {
		return praise;
	}

	public void setPraise(String praise) {
		this.praise = praise;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getVisitation() {
		return visitation;
	}

	public void setVisitation(String visitation) {
		this.visitation = visitation;
	}

	public int getArticleImageAddPraise() {
		return articleImageAddPraise;
	}
}
