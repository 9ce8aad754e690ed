// Stand-in for Umeng share (outside service, not served by any registry): UMImage, a picture to share.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

	public UMImage(Context context, String url) {
	}

	public UMImage(Context context, Bitmap bitmap) {
	}
}
