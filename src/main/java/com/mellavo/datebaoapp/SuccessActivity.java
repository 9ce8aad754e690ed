/*
 * Confirms a claimed policy. When the detail button is pressed, the "id" extra is passed with
 * from="success" to PolicyDetailActivity.
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 领取成功：查看保单详情
 */
public class SuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		final String id = getIntent().getStringExtra("id");
		((TextView) findViewById(R.id.title_txt)).setText("领取成功");
		ImageView back = (ImageView) findViewById(R.id.title_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button detail = (Button) findViewById(R.id.success_detail);
		detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SuccessActivity.this, PolicyDetailActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("from", "success");
				startActivity(intent);
				// Finishing here means back from the detail screen skips this confirmation.
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
}
