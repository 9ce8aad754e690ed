/*
 * Shows the app name and version from AppUtils under the title 关于我们. Both the title-bar arrow and
 * the system back key go through onBackPressed, which returns to SettingActivity.
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.AppUtils;

/**
 * 关于我们: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.title_txt)).setText("关于我们");
		((TextView) findViewById(R.id.about_name)).setText(AppUtils.getAppName(this));
		((TextView) findViewById(R.id.about_version)).setText("版本 " + AppUtils.getVersionName(this));
		((ImageView) findViewById(R.id.title_left)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Opens SettingActivity anew instead of just popping this screen, then finishes. The
	 * transition is set after finish(), so the leaving screen slides out to the right.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, SettingActivity.class));
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
