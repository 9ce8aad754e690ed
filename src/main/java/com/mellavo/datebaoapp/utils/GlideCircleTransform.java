/*
 * A Glide bitmap transformation that crops each loaded picture to a circle through
 * PicUtils.getCircleBitmap.
 */
package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/** Glide transformation that crops a picture to a circle. */
public class GlideCircleTransform extends BitmapTransformation {
	public GlideCircleTransform(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// outWidth and outHeight are not used; the result is a square as wide as the shorter side
		// of the source.
		return PicUtils.getCircleBitmap(toTransform);
	}

	@Override
	public String getId() {
		// Glide uses this id in its cache key, so circled results are cached apart from other
		// transformations.
		return getClass().getName();
	}
}
