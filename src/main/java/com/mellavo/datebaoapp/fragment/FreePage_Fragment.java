/*
 * Shows a pull-to-refresh, sectioned list of free products fetched as JSON, and sends taps on a
 * product's claim button either to the login screen or to an info-editing screen. init wires up
 * the scroll view and calls getData. The GET response is parsed by Gson into the shared bean
 * field, which MyAdapter reads for every section count, row and header. Pulling down calls
 * isLogin, which checks the stored session with the server and then reloads, opens the login
 * screen, or signs in again through login. login stores the new session through inputData before
 * reloading, and the "sid" preference it writes is what getData, isLogin and the claim button
 * read.
 */
package com.mellavo.datebaoapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellavo.datebaoapp.EditInfoActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FreePage_Fragment extends Fragment implements ViewTreeObserver.OnScrollChangedListener, NumberPicker.OnScrollListener {
	private View view;
	private PinnedHeaderListView listView;
	private PullToRefreshScrollView scrollview;
	/**
	 * Number of sections in the last parsed response; the adapter counts sections from bean itself
	 * rather than from this field.
	 */
	private int section_num;
	private int section_data_num;
	private MyAdapter adapter;
	private int text_num;
	/**
	 * Font scaling factor of the display, captured once in init.
	 */
	private float value;
	private List<FreePageBean.Items> items;
	private List<FreePageBean.Item> item;
	/**
	 * Last parsed response, replaced whole on each successful load; MyAdapter reads it on every
	 * call, so a new adapter is attached after each replacement.
	 */
	private FreePageBean bean;
	/**
	 * Session id copied from preferences before each list request; when no one has signed in it is
	 * the empty string, which is still appended to the query.
	 */
	private String sid;
	/**
	 * Page number sent with list requests; getMore increments it before building its URL, so the
	 * first getMore asks for page 2.
	 */
	private int page=1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with a null parent and kept in a field, because init looks up every
		// child through this field.
		view = inflater.inflate(R.layout.freepage_fragment, null);
        return view; 
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init runs here rather than in onCreateView, so the view field is already assigned when
		// findViewById is called on it.
		init();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The page-tracking start and end calls are paired by the same page name in onResume and
		// onPause.
		MobclickAgent.onPageStart("FreePage");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FreePage");
		
	}
	@Override
	public void onDetach() {
		super.onDetach();

	}

	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		value = dm.scaledDensity;
		listView = (PinnedHeaderListView) view
				.findViewById(R.id.freepage_listview);
		scrollview = (PullToRefreshScrollView) view
				.findViewById(R.id.freepage_scroll);
		// Only pull-from-start is enabled, so the end labels set below apply to a gesture this
		// mode does not offer.
		scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = scrollview
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = scrollview.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("加载更多...");

		scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// isLogin only starts a request; its reply decides later whether the list
						// reloads.
						isLogin();
						// FinishRefresh does no background work, so the refresh indicator is
						// dismissed right after the pull, without waiting for any network reply.
						new FinishRefresh().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});
		// The first load runs once, after the refresh listener is set.
		getData();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row only shows a toast; claiming a product goes through the row's own
				// button instead.
				T.showShort(getActivity(), "nihao");
			}
		});
	}

	private void getData() {
		// With no stored session the default empty string is used, and the request is still sent.
		sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		String url = "http://m.freeplan.example/api2/product/freelist?page="+page+"&sid="+sid;
		HttpUtils utils = new HttpUtils();
		// Sets this HttpUtils instance's cache expiry for responses to 5000 ms.
		utils.configCurrentHttpCacheExpiry(5000);
		utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Callbacks can arrive after the fragment has left its activity, when getActivity
				// would return null; each callback below returns early in that case.
				if (!isAdded()) return;
				T.showShort(getActivity(), "网络连接错误");
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (!isAdded()) return;
				String result = arg0.result;
				Log.e("long", result);
				Gson gson = new Gson();
				// The whole bean is replaced, and its data list must be present because its size
				// is read on the next line.
				bean = gson.fromJson(result, FreePageBean.class);
				section_num = bean.getData().size();
				// A new adapter is built and set rather than notified, so all section and row
				// views are rebuilt from the new bean.
				adapter = new MyAdapter(getActivity());
				listView.setAdapter(adapter);
				// Runs after setAdapter, so the list's height is computed from the rows of the new
				// adapter.
				ListUtils.setListViewHeightBaseOnChildren(listView);
			}
		});
		
		
	}
	private void getMore() {
		// The page is advanced before the request, so it stays advanced even if the request fails.
		page++;
		sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		String url = "http://m.freeplan.example/api2/product/freelist?page="+page+"&sid="+sid;
		HttpUtils utils = new HttpUtils();
		utils.configCurrentHttpCacheExpiry(5000);
		utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (!isAdded()) return;
				T.showShort(getActivity(), "网络连接错误");
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (!isAdded()) return;
				String result = arg0.result;
				Gson gson = new Gson();
				// The new page replaces bean rather than being appended, so the list shows only
				// the latest page's sections.
				bean = gson.fromJson(result, FreePageBean.class);
				section_num = bean.getData().size();
				adapter = new MyAdapter(getActivity());
				listView.setAdapter(adapter);
				ListUtils.setListViewHeightBaseOnChildren(listView);
			}
		});
		
		
	}
	
	

	/**
	 * Only calls onRefreshComplete on the main thread in onPostExecute, one asynchronous step
	 * after the task is started.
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
	 * Maps bean's two levels onto the pinned-header list: each entry of bean.getData() is a
	 * section with an icon, name and description, and each entry of a section's own getData() is a
	 * row.
	 */
	class MyAdapter extends SectionedBaseAdapter {
		private Context context;
		/**
		 * A single holder field is shared by all calls and reassigned at the start of each
		 * getItemView.
		 */
		private ViewHolder holder;
		private SectionViewHolder sHolder;
		private ImageLoaderConfiguration cofig;
		private DisplayImageOptions options;

		public MyAdapter(Context context) {
			super();
			this.context = context;
			// The options are built once per adapter and use the same drawable while loading, for
			// an empty URI and on failure; images are cached in memory and on disk.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.weijiazai)// 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.weijiazai)// 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.weijiazai)// 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
					.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
					.build();// 创建配置过的DisplayImageOption对象
		}

		@Override
		public Object getItem(int section, int position) {
			return bean.getData().get(section).getData().get(position);
		}

		@Override
		public long getItemId(int section, int position) {
			// Every row reports id 0.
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
		public View getItemView(final int section, final int position, View convertView,
				ViewGroup parent) {
			// A recycled row reuses the views stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.freepage_list_item_1, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.freepage_list_item_1_title);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.freepage_list_item_1_icon);
				holder.product_sales_volume=(TextView) convertView
						.findViewById(R.id.freepage_list_item_1_volume);
				holder.content=(LinearLayout) convertView.findViewById(R.id.freepage_list_item_1_content);
				holder.btn=(Button) convertView.findViewById(R.id.freepage_list_item_1_btn);
				holder.period=(TextView) convertView.findViewById(R.id.freepage_list_item_1_period_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row may still hold another product's liability labels, so they are
			// cleared before new ones are added.
			holder.content.removeAllViews();
			if (bean.getData().get(section).getData().get(position).getLiability()!=null) {
				// One right-aligned 12-size TextView is added per liability string; for example, a
				// three-string array gives three stacked labels, and a null array adds none.
				for (int i = 0; i < bean.getData().get(section).getData().get(position).getLiability().length; i++) {
					TextView txt = new TextView(getActivity());
					txt.setTag(i);
					txt.setTextSize(12);
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity=Gravity.RIGHT;
					holder.content.addView(txt,params);
					txt.setText(bean.getData().get(section).getData()
							.get(position).getLiability()[i]);
			        txt.setTextColor(getResources().getColor(R.color.free_txt));
				}
			}
			
			holder.title.setText(bean.getData().get(section).getData()
					.get(position).getLocal_product_name());
			ImageLoader.getInstance().displayImage(bean.getData().get(section).getData()
					.get(position).getLogo_url(), holder.icon, options);

			holder.product_sales_volume.setText("已领取："+bean.getData().get(section).getData()
					.get(position).getProduct_sales_volume());
			holder.period.setText(bean.getData().get(section).getData()
					.get(position).getPeriod());
			// 0 makes the button an active claim button and 1 greys it out; any other value leaves
			// the button as the recycled row had it.
			int isGet=bean.getData().get(section).getData()
					.get(position).getIs_get();
			if (isGet==0) {
				holder.btn.setClickable(true);
				holder.btn.setBackgroundResource(R.color.title_color);
				holder.btn.setText("领取");
			}else if (isGet==1) {
				holder.btn.setClickable(false);
				holder.btn.setBackgroundResource(R.color.grey);
				holder.btn.setText("已领取");
				holder.btn.setTextColor(getResources().getColor(R.color.white));
			}
			// The listener is attached only while the button is clickable, so an already-claimed
			// product gets no new click handler.
			if (holder.btn.isClickable()) {
				holder.btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The session is read again at click time, so a sign-in made after the row
						// was drawn is taken into account.
						String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
						// Without a session the user goes to the login screen with type 1;
						// otherwise EditInfoActivity gets the product id. Both branches finish the
						// host activity.
						if (TextUtils.isEmpty(sid)) {
							Intent intent = new Intent(getActivity(),LoginActivity.class);
							intent.putExtra("type", 1);
							startActivity(intent);
							getActivity().finish();
						}else {
							Intent intent = new Intent(getActivity(),EditInfoActivity.class);
							intent.putExtra("product_id", bean.getData().get(section).getData()
									.get(position).getId());
							startActivity(intent);
							getActivity().finish();
						}
						
					}
				});
			}
			
			return convertView;
		}

		/**
		 * 将sp值转换为px值，保证文字大小不变
		 * 
		 * @param spValue
		 */
		public int sp2px(Context context, float spValue) {
			// For example, 13 at a scaled density of 1.5 gives 19.5 + 0.5 = 20.0, which becomes
			// 20; the added 0.5 rounds positive results to the nearest integer.
			final float fontScale = context.getResources()
					.getDisplayMetrics().scaledDensity;
			return (int) (spValue * fontScale + 0.5f);
		}

		@Override
		public View getSectionHeaderView(int section, View convertView,
				ViewGroup parent) {
			// Headers follow the same recycle-through-tag pattern as rows, using the shared
			// sHolder field.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.freepage_list_section_item, null);
				sHolder = new SectionViewHolder();
				sHolder.icon = (ImageView) convertView
						.findViewById(R.id.freepage_list_section_item_icon);
				sHolder.title = (TextView) convertView
						.findViewById(R.id.freepage_list_section_item_title);
				sHolder.label = (TextView) convertView
						.findViewById(R.id.freepage_list_section_item_label);
				convertView.setTag(sHolder);
			} else {
				sHolder = (SectionViewHolder) convertView.getTag();
			}
			// Unlike rows, the header icon is loaded without the adapter's display options.
			ImageLoader.getInstance().displayImage(bean.getData().get(section).getIco_url(),
					sHolder.icon);
			sHolder.title.setText(bean.getData().get(section).getName());
			sHolder.label.setText(bean.getData().get(section).getDesc());
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			Button btn;
			TextView title;
			TextView product_sales_volume;
			TextView period;
			LinearLayout content;
		}

		class SectionViewHolder {
			ImageView icon;
			TextView title;
			TextView label;
		}
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Both scroll callbacks required by the implemented interfaces have empty bodies, so scrolling
	 * triggers no action here.
	 */
	@Override
	public void onScrollChanged() {
		
		
	}



	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		
	}
	
	private void isLogin(){
		String sid=getActivity().getSharedPreferences("mellavo",Context.MODE_PRIVATE).getString("sid", "");
		String url="http://m.freeplan.example/api2/account/islogin?sid="+sid;
		// With no stored session no request is made, so a pull-down only dismisses the refresh
		// indicator.
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils utils=new HttpUtils();
			utils.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if (!isAdded()) return;
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if (!isAdded()) return;
					String result=arg0.result;
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						// optInt returns 0 when the key is absent, so a reply without a code is
						// treated the same as code 0.
						int code=obj.optInt("code");
						if (code==0) {
							JSONObject data=obj.optJSONObject("data");
							int is_login=data.optInt("is_login");
							// A valid session simply reloads the list with the current sid.
							if (is_login==1) {
								getData();
							}else if (is_login==0) {
								// The "times" value from a separate preferences file decides the
								// expired-session path: 1 opens the login screen, 0 signs in again
								// silently, and the default -1 or any other value does nothing.
								int loginTimes=getActivity().getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1);
								if (loginTimes==1) {
									// The indicator is dismissed before the host activity is
									// finished and replaced by the login screen.
									new FinishRefresh().execute();
									Intent intent=new Intent(getActivity(),LoginActivity.class);
									intent.putExtra("type", 1);
									startActivity(intent);
									getActivity().finish();
								}else if(loginTimes==0){
									SharedPreferences sp= getActivity().getSharedPreferences("mellavo",Context.MODE_PRIVATE);
									String name=sp.getString("phonenum", "");
									String pwd=sp.getString("pwd", "");
									// Silent sign-in needs both the stored phone number and the
									// stored password; if either is empty, nothing further
									// happens.
									if (!TextUtils.isEmpty(name)&&!TextUtils.isEmpty(pwd)) {
										login(name, pwd);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		}
	private void login(final String name, final String pwd) {
		HttpUtils utils=new HttpUtils();
		String url="https://m.freeplan.example/api2/account/auth";
		RequestParams params=new RequestParams();
		params.addBodyParameter("name",name);
		params.addBodyParameter("password", pwd);
		// The timestamp is taken once, so the value sent in the body matches the one inside the
		// signed text.
		long time=System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		// The signature is the MD5 of name, password, timestamp and a fixed suffix, joined with
		// "#" in that order.
		String signText=name+"#"+pwd+"#"+String.valueOf(time)+"#YOUR_SIGN_SALT";
		String sign=MD5Util.MD5(signText);
		params.addBodyParameter("sign", sign);
		utils.send(HttpRequest.HttpMethod.POST, url,params,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (!isAdded()) return;
				String result=arg0.result;
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					int code=obj.optInt("code");
					if (code==0) {
						JSONObject data=obj.optJSONObject("data");
						String sid=data.optString("sid");
						int uid=data.optInt("uid");
						String headimgurl=data.optString("headimgurl");
						String nickname=data.optString("nickname");
						SharedPreferences sp = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit=sp.edit();
						// Every key in the preferences file is removed first, so afterwards it
						// holds only the seven values written by inputData.
						edit.clear();
						edit.commit();
						inputData(sid, uid, nickname, headimgurl, name, pwd,data.optString("wapsid"));
						// Reloads the list, which now reads the sid just stored.
						getData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (!isAdded()) return;
				
			}
		});
		
	}
	
	/**
	 * Writes the signed-in account with commit, which saves synchronously, so the values are
	 * stored before the caller's getData reads sid.
	 */
	private void inputData(String sid,int uid,String nickname,String headimgurl,String name,String pwd,String wapsid){
		SharedPreferences sp = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=sp.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headimgurl);
		edit.putString("phonenum", name);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		edit.commit();
	}
}
