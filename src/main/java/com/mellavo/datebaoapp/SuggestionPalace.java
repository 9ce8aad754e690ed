/*
 * Shows a paged topic list from the topicList API in a pull-to-refresh list and opens CommontList
 * for a tapped topic. getData loads page 1 behind a progress dialog and creates the adapter.
 * Pulling down resets page to 1 and replaces the list, while pulling up calls loadMore, which
 * raises page and appends to the same list object the adapter holds. Every request sends the
 * SERVERID cookie from the "servercookie" preferences. After either pull, FinishRefresh ends the
 * refresh animation about a second later, however long the request takes.
 */
package com.mellavo.datebaoapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavo.datebaoapp.adapter.PalaceAdapter;
import com.mellavo.datebaoapp.bean.TopicList;
import com.mellavo.datebaoapp.bean.TopicListItem;
import com.mellavo.datebaoapp.view.pulltorefresh.ILoadingLayout;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//保险堂
public class SuggestionPalace extends BaseActivity {
	private TextView title;
	private ImageView back;
	private PullToRefreshListView listView;
	/**
	 * Current topics; item clicks index into this list, so it must hold the same rows in the same
	 * order as the adapter.
	 */
	private List<TopicListItem> list;
	private PalaceAdapter adapter;
	/**
	 * Number of the last page requested: reset to 1 on pull down and raised before each load-more
	 * request.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_palace);
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("保险堂");
		back = (ImageView) findViewById(R.id.title_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SuggestionPalace.this, MainActivity.class);
				intent.putExtra("type", R.id.main_home);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.palace_listview);
		// BOTH enables the pull-down header and the pull-up footer.
		listView.setMode(PullToRefreshBase.Mode.BOTH);

		// The first load runs asynchronously, so adapter stays null until it succeeds.
		getData();

		// 设置刷新的样式
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		// The proxy from (true, false) sets only the pull-down header labels; the one below from
		// (false, true) sets only the pull-up footer labels.
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("加载更多...");

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets to the first page, so the next pull up asks for page 2.
				page = 1;
				String url = "http://m.insure.example/api2/util/topicList?page=" + page + "&platform=android";
				HttpUtils utils = new HttpUtils();

				String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
				RequestParams params = new RequestParams();
				params.addHeader("COOKIE", "SERVERID=" + serverid);
				utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						String result = response.result;
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.optInt("code");
							if (code == 0) {
								Gson gson = new Gson();
								TopicList list = gson.fromJson(result, TopicList.class);
								SuggestionPalace.this.list = list.getRes();
								// An existing adapter receives the new list; when none exists yet,
								// one is created here. A null res leaves the old list in place.
								if (SuggestionPalace.this.list != null) {
									if (adapter != null) {
										adapter.setList(SuggestionPalace.this.list);
										adapter.notifyDataSetChanged();
									}
								}
								if (SuggestionPalace.this.list != null && adapter == null) {
									adapter = new PalaceAdapter(SuggestionPalace.this.list, SuggestionPalace.this);
									listView.setAdapter(adapter);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
				// 一秒后停止刷新
				new FinishRefresh().execute();
			}

			// 上拉加载
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The footer shows when the latest pull up happened, with abbreviated date and
				// time.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadMore();
				// 一秒后停止刷新
				new FinishRefresh().execute();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SuggestionPalace.this, CommontList.class);
				// The position is reduced by one before indexing, so the row at position 1 opens
				// list element 0.
				intent.putExtra("tid", list.get(position - 1).getId());
				startActivity(intent);
			}
		});
	}

	/* 刷新ListView相关方法 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The sleep runs on the background thread; onPostExecute then calls
				// onRefreshComplete on the UI thread.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			listView.onRefreshComplete();
		}
	}

	// 加载下一页话题
	protected void loadMore() {
		// page is raised before the request and stays raised whatever the outcome.
		page++;
		String url = "http://m.insure.example/api2/util/topicList?page=" + page;
		HttpUtils utils = new HttpUtils();
		String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		RequestParams params = new RequestParams();
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				String result = response.result;
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						Gson gson = new Gson();
						TopicList list = gson.fromJson(result, TopicList.class);
						List<TopicListItem> listMore = list.getRes();
						// Results are appended only when both a list and an adapter exist;
						// otherwise the page is dropped even though page has advanced.
						if (listMore != null && SuggestionPalace.this.list != null && adapter != null) {
							SuggestionPalace.this.list.addAll(listMore);
							adapter.setList(SuggestionPalace.this.list);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	// 请求话题列表
	private void getData() {
		// The dialog is cancelable and is dismissed only on a code 0 response; in every other case
		// the user must cancel it.
		final ProgressDialog pro = ProgressDialog.show(this, null, "请稍候", true, true);
		String url = "http://m.insure.example/api2/util/topicList?page=" + page + "&platform=android";
		HttpUtils utils = new HttpUtils();
		String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		RequestParams params = new RequestParams();
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				String result = response.result;
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						Gson gson = new Gson();
						TopicList list = gson.fromJson(result, TopicList.class);
						SuggestionPalace.this.list = list.getRes();
						// Unlike the pull-down path, this always creates and attaches a new
						// adapter.
						adapter = new PalaceAdapter(SuggestionPalace.this.list, SuggestionPalace.this);
						listView.setAdapter(adapter);
						pro.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Returns to MainActivity, passing R.id.main_home under "type", and finishes with the same
		// slide animation as the title arrow.
		Intent intent = new Intent(SuggestionPalace.this, MainActivity.class);
		intent.putExtra("type", R.id.main_home);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
