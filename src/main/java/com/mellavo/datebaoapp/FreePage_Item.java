/*
 * Builds the product page of a free insurance plan entirely from Intent extras: images, name,
 * period, claimed count, age limit and one text row per liability line. The is_get extra decides
 * whether the button sends the user on to EditInfoActivity with the product_id or only shows a
 * toast.
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.T;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 免费保险的产品页
 */
public class FreePage_Item extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freepage_item);
		final Intent data = getIntent();
		((TextView) findViewById(R.id.title_txt)).setText(data.getStringExtra("local_product_name"));
		ImageView back = (ImageView) findViewById(R.id.title_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// ImageLoader must already be initialised, which MellavoApplication.onCreate does before
		// any activity starts.
		ImageLoader.getInstance().displayImage(data.getStringExtra("img_url"),
				(ImageView) findViewById(R.id.freepage_item_img));
		ImageLoader.getInstance().displayImage(data.getStringExtra("icon"),
				(ImageView) findViewById(R.id.freepage_item_icon));
		((TextView) findViewById(R.id.freepage_item_name)).setText(data.getStringExtra("local_product_name"));
		((TextView) findViewById(R.id.freepage_item_period)).setText("保障期限：" + data.getStringExtra("period"));
		((TextView) findViewById(R.id.freepage_item_volume)).setText("已领取：" + data.getStringExtra("product_sales_volume"));
		((TextView) findViewById(R.id.freepage_item_age)).setText("投保年龄：" + data.getStringExtra("age_limit"));
		// A missing array extra comes back null and adds no rows. Each string becomes its own
		// TextView, so three lines give three rows.
		String[] liability = data.getStringArrayExtra("liability");
		LinearLayout content = (LinearLayout) findViewById(R.id.freepage_item_liability);
		if (liability != null) {
			for (String line : liability) {
				TextView txt = new TextView(this);
				txt.setText(line);
				content.addView(txt);
			}
		}
		// A missing extra defaults to 0, so the screen then treats the plan as not yet claimed and
		// offers 立即领取.
		final int is_get = data.getIntExtra("is_get", 0);
		Button btn = (Button) findViewById(R.id.freepage_item_btn);
		btn.setText(is_get == 0 ? "立即领取" : "已领取");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (is_get == 0) {
					Intent intent = new Intent(FreePage_Item.this, EditInfoActivity.class);
					// Only product_id is passed on. The other extras stay with this screen, which
					// remains on the back stack.
					intent.putExtra("product_id", data.getStringExtra("product_id"));
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					T.showShort(FreePage_Item.this, "您已领取过该保险");
				}
			}
		});
	}
}
