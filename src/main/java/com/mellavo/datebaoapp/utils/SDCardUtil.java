/*
 * Static helpers that report whether external storage is in the mounted state and return the
 * external storage root path as a string.
 */
package com.mellavo.datebaoapp.utils;

import android.os.Environment;

/**
 * 关于SD卡的工具类
 * 
 *
 */
public class SDCardUtil {

	/**
	 * 判断当前手机是否有SD卡的状态
	 * 
	 * @return 为true—————>为sd卡
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 获取当前sd卡的路径
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
