/*
 * Shows a sectioned product list with pinned headers inside a pull-to-refresh scroll view, and
 * keeps the stored login session alive when the user pulls down. On view creation, getData fetches
 * the list with the stored sid and a SERVERID cookie, parses it with Gson into the shared bean
 * field, and binds MyAdapter, which reads bean on every call. A pull-down runs isLogin, which
 * checks the session. If the session is valid it refetches the list; if it has expired it either
 * sends the user to the login screen or signs in again with saved credentials and then refetches.
 * Each response handler writes any SERVERID value found in the headers back to preferences, so the
 * next request sends it.
 */
package com.mellavo.datebaoapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellavo.datebaoapp.EditInfoActivity;
import com.mellavo.datebaoapp.FreePage_Item;
import com.mellavo.datebaoapp.LoginActivity;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.bean.FreePageBean;
import com.mellavo.datebaoapp.utils.ListUtils;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.PinnedHeaderListView;
import com.mellavo.datebaoapp.view.SectionedBaseAdapter;
import com.google.gson.Gson;
import com.mellavo.datebaoapp.view.pulltorefresh.ILoadingLayout;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FreePage_Fragment_2 extends Fragment {
	private View view;
	/**
	 * Page number sent as the page query parameter by every list request; nothing in this class
	 * changes it, so each request asks for page 1.
	 */
	private int page = 1;
	private PinnedHeaderListView listview;
	private MyAdapter adapter;
	private List<FreePageBean.Item> items;
	private PullToRefreshScrollView scrollview;
	private List<FreePageBean.Items> itemss;
	/**
	 * Parsed list response shared by the adapter and the row-click listener; each successful list
	 * request replaces it, and the adapter is only created after it is set, because every adapter
	 * method dereferences it.
	 */
	private FreePageBean bean;
	/**
	 * Number of sections in the first parsed response; only getData sets it, while the adapter
	 * counts sections from bean directly.
	 */
	private int section_num;
	private int section_data_num;
	/**
	 * Tapped row's image URL; it and the detail fields below are filled by itemClick just before
	 * they go into the detail intent.
	 */
	private String img_url;
	private String icon;
	private String local_product_name;
	private String period;
	private String product_sales_volume;
	private String[] liability;
	private int i;
	private String age_limit;
	private int is_get;
	private String product_id;
	/**
	 * Session id read from preferences by getData, empty when none is stored; isLogin and the
	 * login path read their own local copies instead.
	 */
	private String sid;
	private int text_num;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root is kept in a field so init and onDestroyView can reach it.
		view = inflater.inflate(R.layout.freepage_fragment, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init runs here rather than in onCreateView because it looks up children of the stored
		// root, which is set by then.
		init();
	}

	// 友盟获取统计信息
	@Override
	public void onResume() {
		super.onResume();
		// The page start here pairs with the page end in onPause under the same name, so both
		// names must change together.
		MobclickAgent.onPageStart("FreePage");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FreePage");
	}

	/**
	 * Wires the pull-to-refresh container, starts the first list load and attaches the row click
	 * listener; it needs the root view already inflated.
	 */
	private void init() {
		listview = (PinnedHeaderListView) view
				.findViewById(R.id.freepage_listview);
		scrollview = (PullToRefreshScrollView) view
				.findViewById(R.id.freepage_scroll);
		// Only the pull-from-start gesture is enabled, so a pull up never reaches
		// onPullUpToRefresh, whose body is empty; the end labels below are still configured.
		scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout start = scrollview.getLoadingLayoutProxy(true, false);
		start.setPullLabel("下拉刷新...");
		start.setRefreshingLabel("正在载入...");
		start.setReleaseLabel("放开刷新...");

		ILoadingLayout end = scrollview.getLoadingLayoutProxy(false, true);
		end.setPullLabel("上拉加载...");
		end.setRefreshingLabel("正在载入...");
		end.setReleaseLabel("加载更多...");

		scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						// isLogin only starts asynchronous requests and returns at once, so
						// FinishRefresh closes the spinner right after, before any reload has
						// finished; with no stored sid nothing is reloaded at all.
						isLogin(); // 判断用户是否登录登录过期
						new FinishRefresh().execute();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					}
				});
		// The list stays empty until the first successful response sets an adapter, so the click
		// listener has no rows to react to before then.
		getData();
		listview.setOnItemClickListener(new itemClick());
	}

	// 获取免费产品列表
	private void getData() {
		// An empty sid default still produces a request, with an empty sid parameter.
		sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		String url = "http://m.insure.example/api2/product/freelist?page=" + page + "&sid=" + sid;
		String string = getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		// Sends the SERVERID cookie saved by an earlier response; on first launch the value after
		// the equals sign is empty.
		params.addHeader("COOKIE", "SERVERID=" + getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));
		// Zero expiry for both the current and the default cache keeps xUtils from serving a
		// cached reply, so each load gets fresh data; the timeout is ten thousand milliseconds.
		utils.configCurrentHttpCacheExpiry(0);
		utils.configDefaultHttpCacheExpiry(0);
		utils.configTimeout(10000);
		utils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// The callback can arrive after the fragment has left its activity;
						// isAdded guards the getActivity calls, which would then return null.
						if (!isAdded()) return;
						T.showShort(getActivity(), "网络连接错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (!isAdded()) return;
						String result = responseInfo.result;
						Header[] headers = responseInfo.getAllHeaders();
						// 保存SERVERID cookie
						if (headers != null && headers.length > 0) {
							for (int i = 0; i < headers.length; i++) {
								// Any header whose value contains SERVERID is treated as the
								// cookie; substring(9) drops the first nine characters, the length
								// of "SERVERID=", so a value "SERVERID=abc; path=/" is stored as
								// "abc; path=/".
								if (headers[i].getValue().contains("SERVERID")) {
									String server_id = headers[i].getValue().substring(9);
									getActivity()
											.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
											.putString("SERVERID", server_id).commit();
								}
							}
						}
						try {
							JSONObject jo = new JSONObject(result);
							// optInt yields 0 for a missing code, the same value as success.
							int code = jo.optInt("code");
							if (code == 0) {
								Gson gson = new Gson();
								// Gson maps the whole body, envelope included, onto FreePageBean,
								// replacing whatever bean held before.
								bean = gson.fromJson(result,
										FreePageBean.class);
								section_num = bean.getData().size();
								adapter = new MyAdapter(
										getActivity());
								listview.setAdapter(adapter);
								// Called after setAdapter because it sizes the list from the
								// adapter's rows; the list sits inside a scroll view.
								ListUtils.setListViewHeightBaseOnChildren(listview);
							}else{
								// Non-zero codes show the server's message text as a toast.
								T.showShort(getActivity(), jo.optString("message"));
							}
						} catch (JSONException e) {
							// A body that is not JSON is only logged; the list keeps its previous
							// content.
							e.printStackTrace();
						}
					}
				});
	}
	
	// 判断用户是否登录登录过期
	//先判断登录是否登录过期，之后再看是否需要更新
	private void isLogin(){
		SharedPreferences preferences = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
		String sid = preferences.getString("sid", "");
		
		String url = "http://m.insure.example/api2/account/islogin?sid=" + sid;
		// Without a stored sid no request is made, so the pull only closes its spinner.
		if(!TextUtils.isEmpty(sid)){
			HttpUtils utils = new HttpUtils();
			utils.configCurrentHttpCacheExpiry(0);
			utils.configDefaultHttpCacheExpiry(0);
			RequestParams params = new RequestParams();
			params.addHeader("COOKIE", "SERVERID=" + getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));		
			utils.send(HttpRequest.HttpMethod.GET, url,params, new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// Failures are dropped without a message; the list keeps its last content.
					if (!isAdded()) return;
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (!isAdded()) return;
					String result = responseInfo.result;
					Header[] headers = responseInfo.getAllHeaders();
					// 保存SERVERID cookie
					if (headers != null && headers.length > 0) {
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("SERVERID")) {
								String server_id = headers[i].getValue().substring(9);
								getActivity()
										.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
										.putString("SERVERID", server_id).commit();
							}
						}
					}
					// 判断登录是否过期，根据is_login是否为1，为1未过期，为0过期
					try {
						JSONObject jo = new JSONObject(result);
						int code = jo.optInt("code");
						if(code==0){
							JSONObject data = jo.optJSONObject("data");
						// Values of is_login other than 0 and 1 fall through with no action.
						int is_login = data.optInt("is_login");
						if(is_login==1){
						// 登录有效，重新获取列表
							SharedPreferences siPreferences = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
							String sid = siPreferences.getString("sid", "");
							// Same request as getData, but the reply updates the existing adapter
							// instead of replacing it.
							String url = "http://m.insure.example/api2/product/freelist?page=" + page + "&sid=" + sid;
							String string = getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
							HttpUtils utils = new HttpUtils();
							RequestParams params = new RequestParams();
							params.addHeader("COOKIE", "SERVERID=" + getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));
							utils.configCurrentHttpCacheExpiry(0);
							utils.configDefaultHttpCacheExpiry(0);
							utils.configTimeout(10000);
							utils.send(HttpRequest.HttpMethod.GET, url, params,
									new RequestCallBack<String>() {

										@Override
										public void onFailure(HttpException arg0, String arg1) {
											if (!isAdded()) return;
											T.showShort(getActivity(), "网络连接错误");
										}

										@Override
										public void onSuccess(ResponseInfo<String> responseInfo) {
											if (!isAdded()) return;
											String result = responseInfo.result;
											Header[] headers = responseInfo.getAllHeaders();
											// 保存SERVERID cookie
											for (int i = 0; i < headers.length; i++) {
												if (headers[i].getValue().contains("SERVERID")) {
													String server_id = headers[i].getValue().substring(9);
													getActivity()
															.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
															.putString("SERVERID", server_id).commit();
												}
											}
											try {
												JSONObject jo = new JSONObject(result);
												int code = jo.optInt("code");
												if(code==0){
													Gson gson = new Gson();
													bean = gson.fromJson(result,
															FreePageBean.class);
													// The adapter reads bean on every call, so swapping
													// bean and calling notifyDataSetChanged is enough; a
													// new one is only built if no earlier load had set
													// an adapter.
													if (adapter == null) {
														adapter = new MyAdapter(getActivity());
														listview.setAdapter(adapter);
													}
													adapter.notifyDataSetChanged();
													
												}else{
													T.showShort(getActivity(), jo.optString("message"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
						}else if(is_login==0){
							// times为1时跳转登录页，为0时用保存的账号自动登录
							int time = getActivity().getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1);
							if(time==1){
								// Closes the spinner again before leaving; clearing "mellavo"
								// removes sid and stored credentials, while "logintype" lives in
								// another file and survives.
								new FinishRefresh().execute();
								getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).edit().clear().commit();
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								intent.putExtra("type", 1);
								// Finishing the host activity right after starting LoginActivity
								// removes this screen from the back stack.
								startActivity(intent);
								getActivity().finish();
							}else if(time==0){
								SharedPreferences preferences = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
								String name = preferences.getString("phonenum", "");
								String pwd = preferences.getString("pwd", "");
								// With either stored value empty no login is attempted and the
								// session stays expired.
								if(TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)){
									
								}else{
									login(name,pwd);
								}
							}
						}
					}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
				}

				// 登录请求
				private void login(final String name, final String pwd) {
					HttpUtils utils = new HttpUtils();
					utils.configCurrentHttpCacheExpiry(0);
					utils.configDefaultHttpCacheExpiry(0);
					// Credentials go as form fields in a POST; the timestamp below is the current
					// time in milliseconds.
					String url = "https://m.insure.example/api2/account/auth";
					RequestParams params = new RequestParams();
					params.addHeader("COOKIE", "SERVERID=" + getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));
					params.addBodyParameter("name", name);
					params.addBodyParameter("password", pwd);
					final long time = System.currentTimeMillis();
					params.addBodyParameter("timestamp", String.valueOf(time));
					
					// The digest input joins name, password and the same timestamp with '#' and a
					// fixed suffix; MD5Util hashes it into token.
					String string = name + "#" + pwd + "#" + String.valueOf(time) +"#SALT_PLACEHOLDER";
					String token = MD5Util.MD5(string);
					
					utils.send(HttpRequest.HttpMethod.POST, url,params, new RequestCallBack<String>() {
						
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							if (!isAdded()) return;
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (!isAdded()) return;
							String result = responseInfo.result;
							Header[] headers = responseInfo.getAllHeaders();
							// Cookies are found by scanning every header value, not only the
							// Set-Cookie ones fetched here.
							Header[] header = responseInfo.getHeaders("Set-Cookie");
							// 保存会话cookie
							String laravel = null;
							String PHPSESSID = null;
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getValue().contains("laravel_session")) {
									 // After trimming, substring(16) skips "laravel_session=" and
									 // substring(10) below skips "PHPSESSID=", keeping the rest of
									 // the header value.
									 laravel = headers[i].getValue().trim().substring(16);
								}
								if(headers[i].getValue().contains("PHPSESSID")){
									PHPSESSID = headers[i].getValue().trim().substring(10);
								}
								if (headers[i].getValue().contains("SERVERID")) {
									String server_id = headers[i].getValue().trim().substring(9);
									getActivity()
											.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
											.putString("SERVERID", server_id).commit();
								}
							}
							
							// Both are stored with their names put back, ready to send as cookie
							// strings; a cookie not found is stored as the text null after its
							// name, because concatenating a null String yields "null".
							getActivity().getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit().putString("laravel_session", "laravel_session=" + laravel).putString("PHPSESSID", "PHPSESSID=" + PHPSESSID).commit();
							
							try {
								JSONObject jo = new JSONObject(result);
								int code = jo.optInt("code");

								// 1.登录
								if (code == 0) {
									JSONObject data = jo.optJSONObject("data");
									String sid = data.optString("sid");
									int uid = data.optInt("uid");
									String headimgurl = data.optString("headimgurl");
									String nickname = data.optString("nickname");
									SharedPreferences.Editor edit = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).edit();
									// Clearing before inputData makes the stored keys exactly
									// those of the new session; commit writes synchronously, so
									// the reads below see the new values.
									edit.clear();
									edit.commit();
									// wapsid comes straight from the response and is an empty
									// string when the key is missing, since optString returns ""
									// then.
									inputData(sid, uid, nickname, headimgurl,
											name, pwd,data.optString("wapsid"));
									// 登录成功后重新获取列表
										SharedPreferences siPreferences = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
										// Reads back the sid that inputData just committed, so the
										// reload uses the new session.
										String sids = siPreferences.getString("sid", "");
										String url = "http://m.insure.example/api2/product/freelist?page=" + page + "&sid=" + sids;
										String string = getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
										HttpUtils utils = new HttpUtils();
										utils.configCurrentHttpCacheExpiry(0);
										utils.configDefaultHttpCacheExpiry(0);
										RequestParams params = new RequestParams();
										params.addHeader("COOKIE", "SERVERID=" + getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));
										utils.configCurrentHttpCacheExpiry(0);
										utils.configDefaultHttpCacheExpiry(0);
										utils.configTimeout(10000);
										utils.send(HttpRequest.HttpMethod.GET, url, params,
												new RequestCallBack<String>() {

													@Override
													public void onFailure(HttpException arg0, String arg1) {
														if (!isAdded()) return;
														T.showShort(getActivity(), "网络连接错误");
													}

													@Override
													public void onSuccess(ResponseInfo<String> responseInfo) {
														if (!isAdded()) return;
														String result = responseInfo.result;
														Header[] headers = responseInfo.getAllHeaders();
														// 保存SERVERID cookie
														for (int i = 0; i < headers.length; i++) {
															if (headers[i].getValue().contains("SERVERID")) {
																String server_id = headers[i].getValue().substring(9);
																getActivity()
																		.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
																		.putString("SERVERID", server_id).commit();
															}
														}
														try {
															JSONObject jo = new JSONObject(result);
															int code = jo.optInt("code");
															if(code==0){
																Gson gson = new Gson();
																bean = gson.fromJson(result,
																		FreePageBean.class);
																// As in the refresh path, an existing adapter is
																// kept and only told the data changed.
																if (adapter == null) {
																	adapter = new MyAdapter(getActivity());
																	listview.setAdapter(adapter);
																}
																adapter.notifyDataSetChanged();
															}else{
																T.showShort(getActivity(), jo.optString("message"));
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						// Writes the new session together with the credentials used, so a later
						// expiry can sign in again from phonenum and pwd.
						private void inputData(String sid, int uid, String nickname,
								String headimgurl, String name, String pwd,String wapsid) {
							SharedPreferences preferences = getActivity()
									.getSharedPreferences("mellavo", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("sid", sid);
							edit.putInt("uid", uid);
							edit.putString("nickname", nickname);
							edit.putString("headimgurl", headimgurl);
							edit.putString("phonenum", name);
							edit.putString("pwd", pwd);
							edit.putString("wapsid", wapsid);
							edit.commit();
						}
					});
			
				}
			});
		}
	}

	/**
	 * Does nothing in the background; onPostExecute then calls onRefreshComplete on the main
	 * thread, which ends the pull-to-refresh indicator.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			scrollview.onRefreshComplete();
		}
	}

	/**
	 * Sectioned adapter over bean: sections are the entries of bean.getData() and each section's
	 * rows are that entry's getData() list; it keeps no copy, so it always shows the current bean.
	 */
	class MyAdapter extends SectionedBaseAdapter {
		private Context context;
		private ViewHolder holder;
		private SectionViewHolder sHolder;
		private ImageLoaderConfiguration cofig;
		private DisplayImageOptions options;

		public MyAdapter(Context context) {
			this.context = context;
			// The same drawable is shown while loading, for an empty URL and on failure; loaded
			// images are cached in memory and on disk.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.weishuaxin)
					.showImageForEmptyUri(R.drawable.weishuaxin)
					.showImageOnFail(R.drawable.weishuaxin).cacheInMemory(true)
					.cacheOnDisk(true).build();
		}

		@Override
		public Object getItem(int section, int position) {
			return bean.getData().get(section).getData().get(position);
		}

		@Override
		public long getItemId(int section, int position) {
			// Every row reports id 0, so the id handed to click listeners carries no information.
			return 0;
		}

		@Override
		public int getSectionCount() {
			return bean.getData().size();
		}

		@Override
		public int getCountForSection(int section) {
			return bean.getData().get(section).getData().size();
		}

		@Override
		public View getItemView(final int section, final int position, View view,
				ViewGroup parent) {
			// A recycled view brings its holder in its tag, so inflation and lookups happen only
			// for new views; the holder field is overwritten on each call and used only within it.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.freepage_list_item_2,
						null);
				holder.background = (ImageView) view
						.findViewById(R.id.freepage_list_item_2_img);
				holder.company = (TextView) view
						.findViewById(R.id.freepage_list_item_2_title);
				holder.name = (TextView) view
						.findViewById(R.id.freepage_list_item_2_content);
				holder.btn = (Button) view
						.findViewById(R.id.freepage_list_item_2_btn);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ImageLoader.getInstance().displayImage(
					bean.getData().get(section)
							.getData().get(position)
							.getImg_url(), holder.background,options);
			holder.company.setText(bean.getData()
					.get(section).getData().get(position)
					.getCompany_short_name());
			holder.name.setText(bean.getData().get(section)
					.getData().get(position)
					.getLocal_product_name());

			// product_id ends up holding the id of the last row bound, not the tapped one; the
			// button handler reads the id from bean instead.
			product_id = bean.getData().get(section)
					.getData().get(position).getId();

			// A new listener is set on every bind, so a recycled button always captures the
			// section and position it currently shows.
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// is_get 0 opens the form with the product id and a slide-in animation, 1
					// shows a notice that the product was already claimed, and any other value
					// does nothing.
					if (bean.getData().get(section)
							.getData().get(position)
							.getIs_get() == 0) {
						Intent intent = new Intent(getActivity(),
								EditInfoActivity.class);
						intent.putExtra(
								"product_id",
								bean.getData().get(section)
										.getData()
										.get(position).getId());
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.in_from_right,
								R.anim.out_to_left);
					} else if (bean.getData().get(section)
							.getData().get(position).getIs_get() == 1) {
						T.showShort(getActivity(),
								"您已领取过该保险");
					}
				}
			});

			return view;
		}

		@Override
		public View getSectionHeaderView(int section, View view, ViewGroup parent) {
			if (view == null) {
				sHolder = new SectionViewHolder();
				view = LayoutInflater
						.from(context)
						.inflate(
								R.layout.freepage_list_section_item_2,
								null);
				sHolder.title = (TextView) view
						.findViewById(R.id.freepage_list_section_item_2_title);
				sHolder.label = (TextView) view
						.findViewById(R.id.freepage_list_section_item_2_content);
				sHolder.view = (ImageView) view
						.findViewById(R.id.freepage_list_section_item_2_left);
				view.setTag(sHolder);
			} else {
				sHolder = (SectionViewHolder) view.getTag();
			}

			// The header shows the section's name and description; the holder's image view is
			// looked up but left as inflated.
			sHolder.title.setText(bean.getData().get(section)
					.getName());
			sHolder.label.setText(bean.getData().get(section)
					.getDesc());
			return view;
		}

		class ViewHolder {
			ImageView background;
			TextView company;
			TextView name;
			Button btn;
		}

		class SectionViewHolder {
			TextView title;
			TextView label;
			ImageView view;
		}
	}

	/**
	 * Row taps read the tapped product from bean by section and position and pass its fields to
	 * the FreePage_Item screen as extras; header taps do nothing.
	 */
	class itemClick extends PinnedHeaderListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int section,
				int position, long id) {
			img_url = bean.getData().get(section).getData()
					.get(position).getImg_url();
			icon = bean.getData().get(section).getData()
					.get(position).getLogo_url();
			local_product_name = bean.getData().get(section)
					.getData().get(position)
					.getLocal_product_name();
			period = bean.getData().get(section).getData()
					.get(position).getPeriod();
			product_sales_volume = bean.getData().get(section)
					.getData().get(position)
					.getProduct_sales_volume();

			// liability is a String array and travels as an array extra.
			liability = bean.getData().get(section).getData()
					.get(position).getLiability();
			age_limit = bean.getData().get(section).getData()
					.get(position).getAge_limit();
			Intent intent = new Intent(getActivity(), FreePage_Item.class);
			intent.putExtra("img_url", img_url);
			intent.putExtra("icon", icon);
			intent.putExtra("local_product_name", local_product_name);
			intent.putExtra("period", period);
			intent.putExtra("product_sales_volume", product_sales_volume);
			intent.putExtra("liability", liability);
			intent.putExtra("product_id", bean.getData().get(section)
					.getData().get(position).getId());
			// is_get is passed as an int extra alongside the product id.
			intent.putExtra("is_get",bean.getData().get(section)
									.getData().get(position)
									.getIs_get());
			intent.putExtra("age_limit", age_limit);

			startActivity(intent);
		}

		@Override
		public void onSectionClick(AdapterView<?> adapter, View view, int section,
				long id) {

		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the kept root from its container so the stored reference no longer sits in that
		// container once the view is torn down.
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
	}

}
