/*
 * Builds a dialog with no title that shows only a progress spinner.
 */
package com.mellavo.datebaoapp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载中的对话框
 */
public class MyDialog extends Dialog {

	/**
	 * Private so that instances are made only through createDialog.
	 */
	private MyDialog(Context context) {
		super(context);
	}

	public static MyDialog createDialog(Context context) {
		MyDialog dialog = new MyDialog(context);
		// The Android window rules require this feature to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		// Touching outside does not close it; the back key still cancels it, since cancelable is
		// left at its default.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
