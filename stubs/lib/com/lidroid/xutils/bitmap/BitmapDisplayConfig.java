// Stand-in for xUtils 2 (not served by any registry): BitmapDisplayConfig, handed to BitmapLoadCallBack.onLoadCompleted.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
