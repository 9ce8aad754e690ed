/*
 * Builds a shake animation for a view. The caller starts it.
 */
package com.mellavo.datebaoapp.utils;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class AnimUtils {
	/** A short left-right shake of the view. */
	public static ObjectAnimator leftRight(View view) {
		// The view moves 10 px left and right twice, then returns to 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0, -10, 10, -10, 10, 0);
		animator.setDuration(800);
		return animator;
	}
}
