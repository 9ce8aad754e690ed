/*
 * Cuts a centred circle out of a bitmap by painting the source as a shader onto a square canvas.
 */
package com.mellavo.datebaoapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class PicUtils {
	/** The largest centred circle of the picture, for avatars. */
	public static Bitmap getCircleBitmap(Bitmap source) {
		// A 200 x 100 source gives size 100.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// For 200 x 100 this shifts the source by -50, 0, so its middle square sits on the canvas.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		float r = size / 2f;
		// A radius of half the size makes the circle touch all four edges of the square.
		canvas.drawCircle(r, r, r, paint);
		return result;
	}
}
