/*
 * Sets the texts a refresh header or footer shows for each pull state and for the last update.
 */
package com.mellavo.datebaoapp.view.pulltorefresh;

/**
 * 刷新头/尾的文字设置
 */
public interface ILoadingLayout {

	public void setLastUpdatedLabel(CharSequence label);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

}
