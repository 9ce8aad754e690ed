/*
 * Fetches the current user's cash-withdrawal records from the server in pages and shows each
 * record's date and amount in a list that loads more when pulled up at its end. onCreate builds
 * the views and loads page 1 through getData. A pull-up runs checkLoginForLoadMore, which confirms
 * the session or logs in again, and then getDataForMore requests the next page and appends it to
 * the list the adapter already shows. Every request sends the SERVERID cookie saved in the
 * "servercookie" preferences and saves any new SERVERID from the response headers, so all requests
 * share that stored value. The page field and the list field are shared state between the first
 * load and every load-more.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.JiluBean;
import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TiXianJiLu extends BaseActivity implements View.OnClickListener
{

	private TextView title;
	private ImageView back;
	/**
	 * Set to PULL_FROM_END in initView, so only pulling up past the last row starts a load.
	 */
	private PullToRefreshListView listview;
	private JiluBean bean;
	private JiluBean.Data data;
	/**
	 * The same list object is handed to MyAdapter and later grown in place by getDataForMore, so
	 * rows appended here show up once notifyDataSetChanged is called.
	 */
	private List<JiluBean.Data.Content> list;
	private MyAdapter adapter;
	private SystemBarTintManager tintManager;
	private ProgressDialog dialog;
	/**
	 * Holds the number of the last page requested with success: getDataForMore increments it
	 * before sending and decrements it on every failure path, so after a failed load the next pull
	 * asks for the same page again.
	 */
	private int page=1;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tixianjilu);
		
		initView();
		// Runs only once per activity instance; every later fetch goes through the pull-up path.
		getData();
	};
	
	private void getData()
	{
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		
		String url = "https://m.app-host.example/api2/recommend/get_cash_record_list?"
				+ "sid=" + sid
				+ "&page=" + page;
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
		// On first run the stored value defaults to empty, so the header sent is just "SERVERID=".
		params.addHeader("COOKIE", "SERVERID=" + servercookie.getString("SERVERID", ""));
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>()
				{
					@Override
					public void onFailure(HttpException arg0, String arg1)
					{
						T.showShort(TiXianJiLu.this, "网络连接错误");
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						
						String str = info.result;
						Header[] headers = info.getAllHeaders();
						if (headers != null)
						{
							if (headers.length > 0)
							{
								for (int i=0;i<headers.length;i++)
								{
									// Matches any header whose value contains SERVERID. After the
									// first nine characters are dropped, the rest of the header
									// value is stored as is, so "SERVERID=abc; path=/" is saved as
									// "abc; path=/".
									if (headers[i].getValue().contains("SERVERID"))
									{
										// strip the "SERVERID=" prefix
										String serverid = headers[i].getValue().substring(9);
										getSharedPreferences("servercookie", MODE_PRIVATE)
										.edit().putString("SERVERID", serverid).commit();
									}
								}
							}
						}
						
						try
						{
							JSONObject obj = new JSONObject(str);
							// optInt returns 0 when "code" is absent, so a reply with no code
							// field takes the success branch.
							int code = obj.optInt("code");
							if (code == 0)
							{
								Gson gson = new Gson();
								bean = gson.fromJson(str, JiluBean.class);
								data = bean.getData();
								list = data.getList();
								// If page 1 is empty, only a toast is shown and adapter stays
								// null; a later load-more then appends to list but skips the
								// refresh because adapter is null.
								if (list.size() > 0)
								{
									adapter = new MyAdapter(list);
									listview.setAdapter(adapter);
								}else {
									T.showShort(TiXianJiLu.this, "您没有任何提现记录");
								}
								
							}
							
							
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						
					}
				});
	}
	
	private void initView()
	{
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("提现记录");
		back = (ImageView) findViewById(R.id.title_left);
		listview = (PullToRefreshListView) findViewById(R.id.jilu_list);
		
		listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// The arguments select only the end (pull-up) loading layout for the custom labels.
		ILoadingLayout endLabels = listview.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("加载更多...");
		
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The current date and time, abbreviated, becomes the "last updated" text under
				// the pull indicator.
				String label = DateUtils.formatDateTime(getApplicationContext(),
	                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
	                            | DateUtils.FORMAT_SHOW_DATE
	                            | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				checkLoginForLoadMore();
				
				// The pull indicator is closed at once, without waiting for the network; the
				// ProgressDialog opened in checkLoginForLoadMore covers the request instead.
				new FinishRefresh().execute();
			}
		});
		
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@TargetApi(Build.VERSION_CODES.ECLAIR)
			@Override
			public void onClick(View v)
			{
				// Back goes explicitly to TiXian and finishes this screen, the same as
				// onBackPressed, so this activity is not left on the back stack.
				Intent it = new Intent(TiXianJiLu.this, TiXian.class);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		});
	}

	/**
	 * Does no background work; it exists so that onRefreshComplete runs in onPostExecute on the UI
	 * thread, after onRefresh has returned, not inside the refresh callback.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			listview.onRefreshComplete();
		}
	}
	
	private class MyAdapter extends BaseAdapter
	{

		private List<JiluBean.Data.Content> list;
		/**
		 * A single holder field is reassigned on every getView call; it only needs to be valid for
		 * the row being bound.
		 */
		private ViewHolder holder;
		
		private MyAdapter(List<JiluBean.Data.Content> list)
		{
			this.list = list;
		}
		
		public void setList(List<JiluBean.Data.Content> list)
		{
			this.list = list;
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a row and caches its two TextViews in the tag only when no recycled view is
			// given; recycled rows reuse the cached holder.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(TiXianJiLu.this).inflate(R.layout.jilu_item, null);
				holder.date = (TextView) convertView.findViewById(R.id.jilu_item_date);
				holder.cash = (TextView) convertView.findViewById(R.id.jilu_item_count);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			holder.date.setText(list.get(position).getCreate_time());
			// Wraps the server's money value in the text "提现" and "元", so 100 shows as "提现100元".
			holder.cash.setText("提现"+list.get(position).getMoney()+"元");
			
			return convertView;
		}
		
		private class ViewHolder
		{
			private TextView date;
			private TextView cash;
		}
		
	}

	private void checkLoginForLoadMore()
	{
		// Indeterminate and cancelable, so the user can dismiss it; it is dismissed in
		// getDataForMore's callbacks.
		dialog = ProgressDialog.show(TiXianJiLu.this, null, "请稍候", true,true);
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
		final String servercookieStr = servercookie.getString("SERVERID", "");
		IsLogin.getInstance().isLogin(this, sid,servercookieStr,  new LoginCallback()
		{
			
			@Override
			public void unLogin()
			{
				// 0: account login, 1: WeChat login
				int type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
				if (type == 0)
				{
					IsLogin.getInstance().loginForCustom(TiXianJiLu.this, new LoginForDo()
					{
						
						@Override
						public void doAfter()
						{
							getDataForMore();
						}
					});
				} else if (type == 1)
				{
					IsLogin.getInstance().loginForWeiXin(TiXianJiLu.this, new LoginForDo()
					{
						
						@Override
						public void doAfter()
						{
							getDataForMore();
						}
					});
				}
			}
			
			@Override
			public void login()
			{
				getDataForMore();
			}
		});
	}
	
	private void getDataForMore()
	{
		// The page is advanced before the request so the URL asks for the next page; every failure
		// path below undoes this.
		page++;
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		
		String url = "https://m.app-host.example/api2/recommend/get_cash_record_list?"
				+ "sid=" + sid
				+ "&page=" + page;
		
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + servercookie.getString("SERVERID", ""));
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>()
				{
					@Override
					public void onFailure(HttpException arg0, String arg1)
					{
						page--;
						// Without this the ProgressDialog opened in checkLoginForLoadMore would
						// stay on screen after a network error.
						dialog.dismiss();
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						String str = info.result;
						try
						{
							JSONObject obj = new JSONObject(str);
							Header[] headers = info.getAllHeaders();
							for (int i=0;i<headers.length;i++)
							{
								if (headers[i].getValue().contains("SERVERID"))
								{
									String serverid = headers[i].getValue().substring(9);
									getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", serverid).commit();
								}
							}
							int code = obj.optInt("code");
							if (code == 0)
							{
								dialog.dismiss();
								Gson gson = new Gson();
								JiluBean jiluBean = gson.fromJson(str, JiluBean.class);
								List<JiluBean.Data.Content> list_more = jiluBean.getData().getList();
								// A null or empty page still counts as loaded: page stays
								// incremented, so the next pull asks for the page after it.
								if (list_more != null)
								{
									if (list_more.size() > 0)
									{
										// list is null when the first load never succeeded; then
										// the new rows are dropped.
										if (list != null)
										{
											list.addAll(list_more);
											if (adapter != null)
											{
												adapter.setList(list);
												adapter.notifyDataSetChanged();
											}
										}
									}
								}
							} else 
							{
								// A nonzero code rolls back the page number so the same page is
								// retried on the next pull.
								page--;
								dialog.dismiss();
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
							page--;
							dialog.dismiss();
						}
					}
				});
	}
	
	/**
	 * Logs in with the given name and password by POSTing them with a timestamp and an MD5
	 * signature. It saves the session cookies and the returned account data, then loads the next
	 * page through getDataForMore.
	 */
	private void loginForMore(final String name, final String pwd)
	{
		HttpUtils utils = new HttpUtils();
		String url = "https://m.app-host.example/api2/account/auth";
		
		RequestParams params = new RequestParams();
		SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + servercookie.getString("SERVERID", ""));
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		
		// The same time value is both sent as a field and built into the signed string, so both
		// must use this one variable.
		params.addBodyParameter("timestamp", String.valueOf(time));
		// request signature: MD5 of name#pwd#timestamp#salt
		String str = name + "#" + pwd + "#" + String.valueOf(time) + "#SIGN_SALT_PLACEHOLDER";
		// The signature is the MD5 of name, password, timestamp and a fixed suffix, joined with
		// "#".
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
				{
					@Override
					public void onFailure(HttpException arg0, String arg1)
					{
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> info)
					{
						String laravel_session = null;
						String PHPSESSID = null;
						String str = info.result;
							Header[] headers = info.getAllHeaders();
							info.getHeaders("Set-Cookie");
							for (int i=0;i<headers.length;i++)
							{
										if (headers[i].getValue().contains("laravel_session"))
										{
											// substring(16) drops "laravel_session=", and
											// substring(10) below drops "PHPSESSID="; each keeps
											// the rest of the trimmed header value.
											laravel_session = headers[i].getValue().trim().substring(16);
										}
										if (headers[i].getValue().contains("PHPSESSID"))
										{
											PHPSESSID = headers[i].getValue().trim().substring(10);
										}
										if (headers[i].getValue().contains("SERVERID"))
										{
											String serverid = headers[i].getValue().trim().substring(9);
											getSharedPreferences("servercookie", MODE_PRIVATE)
											.edit().putString("SERVERID", serverid).commit();
										}
							}
							// If a cookie was not found, its variable is still null and string
							// joining stores it as, for example, "PHPSESSID=null".
							getSharedPreferences("appcookie", MODE_PRIVATE).edit()
							.putString("laravel_session", "laravel_session="+laravel_session)
							.putString("PHPSESSID", "PHPSESSID=" +PHPSESSID)
							.commit();
						
						try
						{
							JSONObject obj = new JSONObject(str);
							int code = obj.optInt("code");
							if (code == 0)
							{
								JSONObject obj1 = obj.optJSONObject("data");
								String sid = obj1.optString("sid");
								
								int uid = obj1.optInt("uid");
								String headimgurl = obj1.optString("headimgurl");
								String nickname = obj1.optString("nickname");
								SharedPreferences sp =	getSharedPreferences("mellavo", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								
								// The whole "mellavo" store is wiped before inputData writes the
								// new values, so any key inputData does not set is lost.
								editor.clear();
								editor.commit();
								
								inputData(sid, uid, nickname, headimgurl, name, pwd,obj1.optString("wapsid"));
								
								// Loading the next page runs only after a successful login; a
								// nonzero code or bad JSON leaves the page as it is.
								getDataForMore();
							}
							
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Writes the login result under fixed keys in "mellavo"; phone is saved as "phonenum", and sid
	 * is the value later read by getData and getDataForMore.
	 */
	private void inputData(String sid,int uid,String nickname,String headimgurl, String phone,String pwd,String wapsid)
	{
		SharedPreferences sp1 = getSharedPreferences("mellavo", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp1.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headimgurl);
		edit.putString("phonenum", phone);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		edit.commit();
		
	}
	
	/**
	 * Left empty; the back arrow uses its own listener set in initView.
	 */
	@Override
	public void onClick(View v)
	{
		
	}

	@SuppressLint("NewApi") 
	@Override
	public void onBackPressed()
	{
		// Replaces the default back action with the same move to TiXian and the same slide
		// animation as the title-bar back arrow.
		Intent it = new Intent(TiXianJiLu.this, TiXian.class);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
