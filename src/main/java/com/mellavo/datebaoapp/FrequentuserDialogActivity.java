/*
 * Lists the FrequentuserBean passed as "bean", one row per contact showing name and ID number.
 * Tapping a row returns that contact's FrequentItem as the "item" extra and finishes.
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mellavo.datebaoapp.bean.FrequentuserBean;
import com.mellavo.datebaoapp.bean.FrequentuserBean.FrequentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用联系人：选中一位，以结果码0带回"item"
 */
public class FrequentuserDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frequentuser);
		// The "bean" extra and its data list must be present, since both are dereferenced here
		// without a check.
		final FrequentuserBean bean = (FrequentuserBean) getIntent().getSerializableExtra("bean");
		List<String> names = new ArrayList<String>();
		for (FrequentItem item : bean.getData()) {
			names.add(item.getName() + "  " + item.getId_number());
		}
		ListView list = (ListView) findViewById(R.id.frequentuser_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("item", bean.getData().get(position));
				setResult(0, intent);
				finish();
			}
		});
	}
}
