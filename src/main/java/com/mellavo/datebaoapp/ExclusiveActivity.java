/*
 * Hosts FreePage_Fragment_2 in R.id.exclusive_content under the title 新用户专享. The back arrow simply
 * finishes.
 */
package com.mellavo.datebaoapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.fragment.FreePage_Fragment_2;

/**
 * 新用户专享：免费保险列表
 */
public class ExclusiveActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exclusive);
		((TextView) findViewById(R.id.title_txt)).setText("新用户专享");
		ImageView back = (ImageView) findViewById(R.id.title_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// On recreation the fragment manager restores the existing fragment, so adding only when
		// there is no saved state keeps a single copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.exclusive_content, new FreePage_Fragment_2()).commit();
		}
	}
}
