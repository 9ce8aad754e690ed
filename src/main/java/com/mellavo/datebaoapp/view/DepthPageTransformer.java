/*
 * A ViewPager transformer. The page moving off to the left slides normally, while the page on the
 * right stays in place behind, fading and growing from 0.75 to full size.
 */
package com.mellavo.datebaoapp.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 翻页效果：左移的页面正常滑出，右边的页面从后面淡入放大
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		// Beyond one page on either side the page is off-screen, so only its alpha is set.
		if (position < -1 || position > 1) {
			view.setAlpha(0);
		} else if (position <= 0) {
			// The left or current page is reset to normal, undoing any earlier fade or scale.
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else {
			view.setAlpha(1 - position);
			// Moving the page back by its own offset cancels the pager's slide, so it seems to
			// stay put underneath.
			view.setTranslationX(view.getWidth() * -position);
			// At position 0.5 the alpha is 0.5 and the scale is 0.75 + 0.25 * 0.5 = 0.875.
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		}
	}
}
