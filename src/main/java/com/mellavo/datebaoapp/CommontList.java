/*
 * Shows the comments of one topic in a pull-to-refresh list and lets the user post a new comment.
 * The topic id comes from the launching Intent's "tid" extra. getData loads page 1 on start.
 * Pulling down reloads page 1 and replaces the shared list, and pulling up calls loadMore to
 * append the next page; all three send a GET to the same endpoint with the stored SERVERID cookie
 * and parse the JSON through Gson into TopicCommont. Sending checks for a stored sid and the
 * session through IsLogin. addTopic then posts the comment, stores any SERVERID returned in the
 * response headers and reloads page 1, while the fields page, list, adapter and dialog are shared
 * by all these asynchronous callbacks.
 */
package com.mellavo.datebaoapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellavo.datebaoapp.bean.TopicCommont;
import com.mellavo.datebaoapp.bean.TopicCommotItem;
import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.GlideCircleTransform;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.pulltorefresh.ILoadingLayout;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase.Mode;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommontList extends BaseActivity {

	private PullToRefreshListView listView;
	/**
	 * Page last requested. getData, the pull-down handler and a successful post set it to 1, and
	 * loadMore moves it up and down from there.
	 */
	private int page = 1;
	private String tid;
	private ImageView back;
	private Button send;
	private EditText commont;
	private MyAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Items the adapter shows. A refresh replaces this reference with a new list, while loadMore
	 * appends to it in place and hands the same reference back to the adapter.
	 */
	private List<TopicCommotItem> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commontlist);
		// Used in every list URL and in the posted comment; if the extra is absent it is null, and
		// string concatenation puts the text "null" into the URLs.
		tid = getIntent().getStringExtra("tid");
		initView();

	}

	private void initView() {

		/**
		 * 返回按钮
		 */
		back = (ImageView) findViewById(R.id.title_left);
		TextView txt = (TextView) findViewById(R.id.title_txt);
		txt.setText("评论");
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		/**
		 * 编辑框和评论按钮
		 */
		commont = (EditText) findViewById(R.id.commonlist_edit);
		send = (Button) findViewById(R.id.commonlist_btn);
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
				// An empty sid, including the default when no login was ever stored, is treated as
				// not logged in.
				final String sid = sp.getString("sid", "");

				if (TextUtils.isEmpty(sid)) {

					// Nothing is posted on this path: the user goes to LoginActivity with type 11
					// and the typed text stays in the edit box.
					Intent intent = new Intent(CommontList.this,
							LoginActivity.class);
					intent.putExtra("type", 11);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);

				} else {
					// 显示等待
					dialog = ProgressDialog.show(CommontList.this, null, "请稍候");
					final String content = commont.getText().toString();
					final String serverid = getSharedPreferences(
							"servercookie", MODE_PRIVATE).getString("SERVERID", "");

					// Length is counted in chars: 2 to 199 are sent on, so "a" gets the too-short
					// message and a 200-char text gets the limit message.
					if(content.length()>1&&content.length()<200){
						// Depending on which callback IsLogin calls, login() posts at once and
						// unLogin() first tries a re-login of the stored kind and posts from
						// doAfter.
						IsLogin.getInstance().isLogin(CommontList.this, sid, serverid,
								new LoginCallback() {
									@Override
									public void unLogin() {
										// Picks the re-login route from the stored login type: 0
										// uses the custom account and 1 uses WeChat. Any other
										// value, including the default -1, starts no login, posts
										// nothing and closes the wait dialog.
										int type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
										if (type == 0) {
											IsLogin.getInstance().loginForCustom(CommontList.this,new LoginForDo() {
												@Override
												public void doAfter() {
													addTopic(content,
															tid);
												}
											});
											
										} else if (type == 1) {
											IsLogin.getInstance().loginForWeiXin(CommontList.this,new LoginForDo() {
												@Override
												public void doAfter() {
													addTopic(content,
															tid);
												}
											});
										} else {
											dialog.dismiss();
										}
										
									}
				
									@Override
									public void login() {
										addTopic(content, tid);
									}
								});
					}else if(content.length()<=1){
						dialog.dismiss();
						T.showShort(CommontList.this, "输入字数不够");
					} else if(content.length()>=200){
						dialog.dismiss();
						T.showShort(CommontList.this, "评论字数不能超过200字");
					}

				}
			}
		});

		/**
		 * listview
		 */

		listView = (PullToRefreshListView) findViewById(R.id.commonlist_listview);
		// BOTH turns on the pull-down header and the pull-up footer, which drive the two listener
		// methods below.
		listView.setMode(Mode.BOTH);
		getData();
		// The (true, false) proxy sets the labels for the pull-down header only, and the (false,
		// true) proxy below sets those for the pull-up footer.
		ILoadingLayout startLabels = listView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("加载更多...");

		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting to 1 makes the next pull-up ask for page 2.
				page = 1;
				// 下拉刷新
				String url1 = "https://m.sample.example/api2/util/topicCommontList?tid="+tid+"&page="+page;
				HttpUtils httpUtils = new HttpUtils();

				final SharedPreferences sp_serverid = getSharedPreferences(
						"servercookie", MODE_PRIVATE);
				String serverid = sp_serverid.getString("SERVERID", "");

				RequestParams params2 = new RequestParams();
				params2.addHeader("COOKIE", "SERVERID=" + serverid);
				httpUtils.send(HttpMethod.GET, url1, params2,
						new RequestCallBack<String>() {

							// A failed refresh leaves the current list and adapter unchanged.
							@Override
							public void onFailure(HttpException arg0,
									String arg1) {

							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								String result = responseInfo.result;
								try {
									JSONObject json = new JSONObject(result);
									int code = json.optInt("code");
									if (code == 0) {
										// 成功获取数据
										Gson gson = new Gson();
										TopicCommont tc = gson.fromJson(result, TopicCommont.class);
										// If the response has no res, list becomes null and the
										// adapter keeps showing its old items.
										list = tc.getRes();
										if(null!=list){
											// 更新界面
											if (adapter != null) {
												adapter.setList(list);
												adapter.notifyDataSetChanged();
										
											} else {
												adapter = new MyAdapter(list, CommontList.this);
												listView.setAdapter(adapter);
											}
											
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

						});

				// FinishRefresh starts as soon as the request is queued, not when it returns, so
				// the spinner stops after about one second whatever the network timing.
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉加载
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 显示最后一次刷新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The "last updated" label shows the time of this pull, before the load has
				// finished.
				loadMore();
				new FinishRefresh().execute();
			}

		});
	}

	protected void loadMore() {
		// The page number is raised before the request. After the first load (page 1), the first
		// pull-up asks for page 2, the next for page 3. A failed or refused request lowers it again.
		page++;
		String url2="https://m.sample.example/api2/util/topicCommontList?tid="+tid+"&page="+page;
		HttpUtils httpUtils = new HttpUtils();

		final SharedPreferences sp_serverid = getSharedPreferences(
				"servercookie", MODE_PRIVATE);
		String serverid = sp_serverid.getString("SERVERID", "");

		RequestParams params2 = new RequestParams();
		params2.addHeader("COOKIE", "SERVERID=" + serverid);
		httpUtils.send(HttpMethod.GET, url2, params2,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						page--;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							JSONObject json = new JSONObject(result);
							int code = json.optInt("code");
							if (code == 0) {
								// 成功获取数据
								Gson gson = new Gson();
								TopicCommont tcm= gson.fromJson(result, TopicCommont.class);
								List<TopicCommotItem> list_more = tcm.getRes();
								// list is null when no page-1 response has succeeded yet; the new
								// items are then dropped and page is not lowered.
								if (null != list && null != list_more) {
									list.addAll(list_more);
									
										if (adapter != null) {
											// list is the same object the adapter already holds,
											// so setList changes nothing and notifyDataSetChanged
											// is what redraws the appended rows.
											adapter.setList(list);
											adapter.notifyDataSetChanged();

										}
										
									
								}
							} else {
								page--;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							page--;
						}

					}

				});
	}

	private void getData() {
		page = 1;
		String url="https://m.sample.example/api2/util/topicCommontList?tid="+tid+"&page="+page;
		HttpUtils httpUtils = new HttpUtils();

		final SharedPreferences sp_serverid = getSharedPreferences(
				"servercookie", MODE_PRIVATE);
		String serverid = sp_serverid.getString("SERVERID", "");

		RequestParams params2 = new RequestParams();
		params2.addHeader("COOKIE", "SERVERID=" + serverid);
		httpUtils.send(HttpMethod.GET, url, params2,
				new RequestCallBack<String>() {

					// On failure no adapter is set, so the list stays empty until a pull-down
					// succeeds.
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							JSONObject json = new JSONObject(result);
							int code = json.optInt("code");
							if (code == 0) {
								// 成功获取数据
								Gson gson = new Gson();
								TopicCommont tc = gson.fromJson(result, TopicCommont.class);
								list = tc.getRes();
								// 开始绑定数据
								adapter = new MyAdapter(list, CommontList.this);
								listView.setAdapter(adapter);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});
	}

	/**
	 * Binds TopicCommotItem entries to commontlist_item rows. It keeps its own list reference, so
	 * after the activity swaps lists, callers must call setList and then notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {

		private List<TopicCommotItem> list;
		private Context mContext;
		private DisplayImageOptions options;
		@Override
		public int getCount() {
			// A null list shows as an empty list rather than throwing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		public void addItem(TopicCommotItem item) {
			// The new item goes to the top, and the list is redrawn at once.
			if (list != null && item != null) {
				//插入到第一条
				list.add(0,item);
				notifyDataSetChanged();
			}
		}
		public void setList(List<TopicCommotItem> list) {
			this.list = list;
		}
		public MyAdapter(List<TopicCommotItem> list, Context context) {
			this.list = list;
			this.mContext = context;
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.weishuaxin)
			.showImageForEmptyUri(R.drawable.weishuaxin)
			.showImageOnFail(R.drawable.weishuaxin)
			.cacheInMemory(true) 
			.cacheOnDisk(true)
			.build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row is inflated once and its child views are cached in a ViewHolder stored as
			// the tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.commontlist_item, null);

				holder.content = (TextView) convertView
						.findViewById(R.id.commontlist_item_content);
				holder.username = (TextView) convertView
						.findViewById(R.id.commontlist_item_username);
				holder.time = (TextView) convertView
						.findViewById(R.id.commontlist_item_time);
				holder.img = (ImageView) convertView
						.findViewById(R.id.commontlist_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// list is not null here, because getView is only asked for positions below getCount,
			// which is 0 for a null list.
			holder.content.setText(list.get(position).getContent());
			holder.username.setText(list.get(position).getUsername());
			holder.time.setText(list.get(position).getCreate_time());

			String url = list.get(position).getImg();
			// The avatar URL is loaded through Glide bound to the activity and passed through
			// GlideCircleTransform before it is set on the row's icon.
			Glide.with(CommontList.this).load(url)
					.transform(new GlideCircleTransform(CommontList.this))
					.into(holder.img);

			return convertView;
		}

		class ViewHolder {
			TextView content;
			TextView username;
			TextView time;
			ImageView img;
		}
	}

	/**
	 * Sleeps 1000 ms on a background thread, then calls onRefreshComplete on the UI thread in
	 * onPostExecute, which closes the pull header or footer.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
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

	/**
	 * Posts content for topic tid with the stored sid. On code 0 it hides the keyboard, resets
	 * page to 1 and reloads the first page into the adapter. Other codes show a message, and the
	 * wait dialog opened by the send button is dismissed in these callbacks.
	 */
	private void addTopic(String content, String tid) {
		// 发表评论
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		String url = "https://m.sample.example/api2/util/addTopicCommont";
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.configDefaultHttpCacheExpiry(0);
		final RequestParams params = new RequestParams();
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		// The sid is read again here, not passed in, so a re-login that runs before doAfter has
		// its new sid sent.
		params.addBodyParameter("sid", sid);
		params.addBodyParameter("content", content);
		params.addBodyParameter("tid", tid);
		params.addBodyParameter("platform", "android");
		httpUtils.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						//停止进度条
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e("long", result);
						//获取所有header
						Header[] allHeaders = responseInfo.getAllHeaders();
						//从header取出servicid
						if(allHeaders!=null&&allHeaders.length>0){
							// Each header whose value contains SERVERID is stored, and a later
							// match overwrites an earlier one. substring(9) drops the 9 characters
							// of "SERVERID=", so "SERVERID=abc" stores "abc".
							for (int i = 0; i < allHeaders.length; i++) {
								if(allHeaders[i].getValue().contains("SERVERID")){
									String serverId =allHeaders[i].getValue().substring(9);
									//存入本地xml
									SharedPreferences sp = getSharedPreferences("servercookie", MODE_PRIVATE);
									// commit writes at once, so the refresh request below already
									// sends the new SERVERID cookie.
									sp.edit().putString("SERVERID", serverId).commit();
								}
							}
						}
						
						try {
							JSONObject obj = new JSONObject(result);
							if (obj.optInt("code") == 0) {
								// 评论成功
								
								//隐藏键盘
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
								// Hides the keyboard that the edit box opened, using its window
								// token.
								if (imm.isActive()) {  
								    imm.hideSoftInputFromWindow(commont.getWindowToken() , 0);   
								}  
								listView.getRefreshableView()
										.setSelection(1);
								// 刷新评论列表
								page = 1;
								String url1 = "https://m.sample.example/api2/util/topicCommontList?tid="+tid+"&page="+page;
								HttpUtils httpUtils = new HttpUtils();
								RequestParams params2 = new RequestParams();
								params2.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
								httpUtils.configCurrentHttpCacheExpiry(100);
								httpUtils.configHttpCacheSize(10);
								
								
								httpUtils.configDefaultHttpCacheExpiry(100);
								httpUtils.send(HttpMethod.GET, url1, params2,
										new RequestCallBack<String>() {

											@Override
											public void onFailure(
													HttpException arg0,
													String arg1) {
												//停止进度条
												dialog.dismiss();
											}

											@Override
											public void onStart() {
											}

											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												String result = responseInfo.result;
												Log.e("long", result);
												try {
													JSONObject json = new JSONObject(
															result);
													int code = json
															.optInt("code");
													if (code == 0) {
														// 成功获取数据
														Gson gson = new Gson();
														TopicCommont tc = gson.fromJson(result, TopicCommont.class);
														list = tc.getRes();
														// 更新界面
														if (adapter != null) {
															// The dialog is closed in both adapter branches,
															// once the new first page is on screen.
															adapter.setList(list);
															adapter.notifyDataSetChanged();
															//停止进度条
															dialog.dismiss();

														} else if (adapter == null) {
															adapter = new MyAdapter(
																	list,
																	CommontList.this);
															listView.setAdapter(adapter);
															//停止进度条
															dialog.dismiss();
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}

											}

										});

							} else if (obj.optInt("code") == 1) {
								//停止进度条
								dialog.dismiss();
								// Code 1 is shown as the length-limit message; any other non-zero
								// code shows the server's "message" field.
								T.showShort(CommontList.this, "评论字数不能超过200");
							} else {
								dialog.dismiss();
								T.showShort(CommontList.this, obj.optString("message"));
							}

						} catch (JSONException e) {

							e.printStackTrace();
							dialog.dismiss();
						}

					}
				});
	}
	
	/**
	 * Removes all whitespace from str and returns "" for null; for example "a b\nc" becomes "abc".
	 * The pattern's \s* matches whitespace runs of any length, so tabs and line breaks go with the
	 * spaces.
	 */
	public static String replaceBlank(String str) {
        String dest = "";
        if (str!=null) { 
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");   
            Matcher m = p.matcher(str); 
            dest = m.replaceAll(""); 
        } 
        return dest; 
    }
	
}
