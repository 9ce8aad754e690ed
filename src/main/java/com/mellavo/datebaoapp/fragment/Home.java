/*
 * Builds a home-screen fragment whose content comes from two GET requests. onViewCreated binds the
 * views, routes taps to onClick and starts getData, whose success callback fills the banner pager
 * and its dots, the featured card and three age-group entries, then chains into getPindanData to
 * fill a horizontal RecyclerView. Both callbacks return early once the fragment is no longer
 * added, because they run whenever the network replies. A SERVERID value is kept in the
 * "servercookie" preferences, sent with the index request and overwritten from its response
 * headers. Banner auto-scroll is driven by messages sent to an ImageHandler from page-change
 * events and from one delayed message at startup.
 */
package com.mellavo.datebaoapp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellavo.datebaoapp.ExclusiveActivity;
import com.mellavo.datebaoapp.LiPeiActivity;
import com.mellavo.datebaoapp.LoginActivity;
import com.mellavo.datebaoapp.MyPolicyActivity_2;
import com.mellavo.datebaoapp.PindanWebViewActivity;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.SuggestionPalace;
import com.mellavo.datebaoapp.WebViewActivity;
import com.mellavo.datebaoapp.adapter.HomePagerAdapter;
import com.mellavo.datebaoapp.adapter.RecyclerAdapter;
import com.mellavo.datebaoapp.adapter.RecyclerAdapter.OnItemClickLitener;
import com.mellavo.datebaoapp.bean.HomeBean;
import com.mellavo.datebaoapp.bean.HomeBean2_item;
import com.mellavo.datebaoapp.bean.HomeBean3_lzq;
import com.mellavo.datebaoapp.bean.HomePageBean;
import com.mellavo.datebaoapp.bean.HomePindanBean;
import com.mellavo.datebaoapp.bean.HomePindanBeanData;
import com.mellavo.datebaoapp.bean.HomePindanBeanItem;
import com.mellavo.datebaoapp.utils.AnimUtils;
import com.mellavo.datebaoapp.utils.ImageHandler;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.DepthPageTransformer;
import com.mellavo.datebaoapp.view.FixedSpeedScroller;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.http.Header;

/**
 * Implements OnClickListener so the single onClick switch serves the fifteen views registered in
 * onViewCreated; the pindan header and list items get their own listeners in getPindanData.
 */
public class Home extends Fragment implements OnClickListener {
	public  ViewPager mViewPager;
	/**
	 * The fragment is handed over wrapped in a WeakReference, which by itself does not keep the
	 * fragment from being garbage-collected while messages are queued.
	 */
	public ImageHandler handler = new ImageHandler(new WeakReference<Home>(this));
	private HomePagerAdapter adapter;
	private HomePindanBean beanRecycler;
	private ViewGroup group;
	private HomePageBean bean;
	private List<HomeBean> list;
	/**
	 * One indicator dot per banner entry, recreated on every successful index load; onPageSelected
	 * indexes into it, so it must have list.size() entries.
	 */
	private ImageView[] imageDots = null;
	private View view;
	/**
	 * Target pages for the three age-group entries, built in getData from the first three lzq
	 * items; they stay null until that request succeeds, and onClick passes them on as they are.
	 */
	private String url_young;
	private String url_self;
	private String url_old;
	private String url_img_young;
	private String url_img_self;
	private String url_img_old;
	private ImageView newUser;
	private ImageView palace;

	private TextView teach;
	private TextView kefu;
	private TextView chakan;
	private TextView lipei;
	private FrameLayout zhuda;

	/**
	 * Link of the featured card, taken from the first currentmain item; the featured-card click
	 * sends it as the WebViewActivity url.
	 */
	private String linkto;
	//手动滑动的设置
	private FixedSpeedScroller scroller;
	//专家推荐
	private LinearLayout zhuda_ll;
	private TextView zhuda_txt;
	private ImageView zhuda_oneimg;
	private ImageView zhuda_img_right;
	private TextView zhuda_subtitle;
	private TextView zhuda_desc_title;
	private TextView zhuda_desc_line1;
	private TextView zhuda_desc_line2;
	//健康险   
	private RelativeLayout jiankang;
	private RelativeLayout yiwai;
	private RelativeLayout lvxing;
	private RelativeLayout tuanxian;
	//秒杀
	private LinearLayout miaosha;
	//青少年 child
	private LinearLayout child ;
	private ImageView child_icon  ;
	private TextView child_txt  ;
	private TextView child_txt1  ;
	private TextView child_txt2  ;
	//成年人  
	private LinearLayout audult ;
	private ImageView self_icon  ;
	private TextView self_txt  ;
	private TextView self_txt1  ;
	private TextView self_txt2 ;
	//老年人
	private LinearLayout	 old;
	private ImageView old_icon  ;
	private TextView old_txt  ;
	private TextView old_txt1  ;
	private TextView old_txt2 ;

	/**
	 * Loads the index data and drives the whole first screen: banners, dots, featured card and age
	 * entries, then triggers getPindanData only on success.
	 */
	private void getData() {
		String url = "http://m.insurer.example/api2/util/indexlist?from=android";

		SharedPreferences scookie = getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE);
		String serverCookie = scookie.getString("SERVERID", "");

		HttpUtils utils = new HttpUtils();
		// Responses are cached for 5 s (5 * 1000 ms) and a request gives up after 10 s.
		utils.configDefaultHttpCacheExpiry(5 * 1000);
		utils.configCurrentHttpCacheExpiry(5 * 1000);
		utils.configTimeout(10000); // timeout in 10s
		RequestParams params = new RequestParams();
		// Sends the stored id back in the form SERVERID=<value>, matching the format the response
		// header is parsed from below.
		params.addHeader("COOKIE","SERVERID="+getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));
		utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
			
			
			@Override
			public void onFailure(HttpException exception, String msg) {
				// The callback can arrive after the fragment is detached, when getActivity would
				// no longer return the host; returning early avoids touching it.
				if (!isAdded()) return;
				T.showShort(getActivity(), "网络连接错误");
			}

			@SuppressLint("NewApi")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!isAdded()) return;
				String result = responseInfo.result;

				// Any header whose value mentions SERVERID is treated as the cookie; substring(9)
				// drops the nine characters of "SERVERID=", so "SERVERID=abc|1; path=/" stores
				// "abc|1; path=/".
				Header[] headers = responseInfo.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							String serverID = headers[i].getValue().substring(9);
							if(Home.this.isAdded()){
								getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", serverID).commit();
							}
						}
					}
				}
				Gson gson = new Gson();
				// The parsed bean is kept in a field; list, the banner source, is read from it and
				// later used by the page listener and the dot loop.
				bean = gson.fromJson(result, HomePageBean.class);
				// 获得顶部标签头
				list = bean.getData();
				// 获得中部专家点评
				List<HomeBean2_item> currentmain = bean.getCurrentmain();
				// Only the first currentmain item feeds the featured card; with a null or empty
				// list the card keeps whatever it showed before.
				if (currentmain != null && currentmain.size() > 0) {
					HomeBean2_item homeBean2_item = currentmain.get(0);
					
					oneimg_url = homeBean2_item.getOneimg_url();//判断该地址是否是图片
					img_url = homeBean2_item.getImg_url();//图片
					desc = homeBean2_item.getDescription();//描述
					subtitle = homeBean2_item.getSubtitle();//专家名字
					title = homeBean2_item.getTitle();//描述文字
					linkto = homeBean2_item.getLinkto();
					
					// The description carries two lines separated by '#': "line A#line B" splits
					// into two parts that fill zhuda_desc_line1 and line2; any other part count
					// leaves both lines unchanged.
					String[] str = desc.split("#");
					if(str.length ==2){
						Log.e("long", desc+"=="+str[0]+"=="+str[1]);
					}
					// Three cases: an empty oneimg_url shows the text layout with the right-hand
					// image; a value containing .png or .jpg hides the text layout and shows that
					// single image; any other value falls back to the text layout.
					if(TextUtils.isEmpty(oneimg_url)){
						zhuda_ll.setVisibility(View.VISIBLE);
						zhuda_oneimg.setVisibility(View.GONE);
						Glide.with(Home.this).load(img_url).into(zhuda_img_right);
						zhuda_subtitle.setText(subtitle);
						zhuda_desc_title.setText(title);
						if(str.length ==2){
							if(str[0]!=null){
								zhuda_desc_line1.setText(str[0]);
							}
							if(str[1]!=null){
								zhuda_desc_line2.setText(str[1]);
							}
						}
						
					}else{
					
						if(oneimg_url.contains(".png")||oneimg_url.contains(".jpg")){
							zhuda_ll.setVisibility(View.GONE);
							zhuda_oneimg.setVisibility(View.VISIBLE);
							Glide.with(Home.this).load(oneimg_url).into(zhuda_oneimg);
						}else{
							zhuda_ll.setVisibility(View.VISIBLE);
							zhuda_oneimg.setVisibility(View.GONE);
							Glide.with(Home.this).load(img_url).into(zhuda_img_right);
							zhuda_subtitle.setText(subtitle);
							zhuda_desc_title.setText(title);
							if(str.length ==2){
								if(str[0]!=null){
									zhuda_desc_line1.setText(str[0]);
								}
								if(str[1]!=null){
									zhuda_desc_line2.setText(str[1]);
								}
							}
						}
					}
					
				}

				// Old dots are removed first so a repeated load does not append a second set; dot
				// 0 starts focused and the rest normal.
				group.removeAllViews();
				imageDots = new ImageView[list.size()];
				for (int i = 0; i < imageDots.length; i++) {
					imageDots[i] = new ImageView(getActivity());
					// The 15 x 15 size and the margins are raw pixel values, so the dots look
					// smaller on denser screens.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					params.setMargins(6, 0, 6, 0);
					imageDots[i].setLayoutParams(params);
					imageDots[i].setPadding(20, 0, 20, 0);
					if (i == 0) {
						imageDots[i].setBackgroundResource(R.drawable.point_focused);
					} else {
						imageDots[i].setBackgroundResource(R.drawable.point_normal);
					}

					group.addView(imageDots[i]);

				}
				// A new adapter is built on each load from the freshly parsed banner list.
				adapter = new HomePagerAdapter(getActivity(), list);
				mViewPager.setAdapter(adapter);

				// 获得底部的数据
				List<HomeBean3_lzq> lzqlist = bean.getLzq();
				// Items 0, 1 and 2 map to the child, adult and old entries in that order; each
				// page URL is the site root plus the item's path and its id, e.g. path /topic/list
				// with id 7 gives /topic/list?column_id=7 on that host.
				if (lzqlist != null && lzqlist.size() > 0) {

					url_young = "http://m.insurer.example" + lzqlist.get(0).getUrl() + "?column_id=" + lzqlist.get(0).getId();
					url_self = "http://m.insurer.example" + lzqlist.get(1).getUrl() + "?column_id=" + lzqlist.get(1).getId();
					url_old = "http://m.insurer.example" + lzqlist.get(2).getUrl() + "?column_id=" + lzqlist.get(2).getId();

					url_img_young = lzqlist.get(0).getIcon_url();
					url_img_self = lzqlist.get(1).getIcon_url();
					url_img_old = lzqlist.get(2).getIcon_url();

					child_txt.setText(lzqlist.get(0).getTitle());
					Glide.with(getActivity()).load(url_img_young).into(child_icon);
					self_txt.setText(lzqlist.get(1).getTitle());
					Glide.with(getActivity()).load(url_img_self).into(self_icon);
					old_txt.setText(lzqlist.get(2).getTitle());
					Glide.with(getActivity()).load(url_img_old).into(old_icon);
					
					// extend1 holds two subtitle lines joined by '#', e.g. "line one#line two"
					// puts "line one" in txt1 and "line two" in txt2.
					String extend1Child = lzqlist.get(0).getExtend1();
					String[] split = extend1Child.split("#");
					
					child_txt1.setText(split[0]);
					child_txt2.setText(split[1]);
					
					String extend1Self = lzqlist.get(1).getExtend1();
					String[] splits = extend1Self.split("#");
					self_txt1.setText(splits[0]);
					self_txt2.setText(splits[1]);
					
					String extend1Old = lzqlist.get(2).getExtend1();
					String[] splitss = extend1Old.split("#");
					old_txt1.setText(splitss[0]);
					old_txt2.setText(splitss[1]);
				}
				// The four shortcut labels start their AnimUtils.leftRight animation only after
				// the index data has been applied.
				AnimUtils.leftRight(teach).start();
				AnimUtils.leftRight(kefu).start();
				AnimUtils.leftRight(chakan).start();
				AnimUtils.leftRight(lipei).start();
				// Chained here so the pindan request is only made after the index request
				// succeeded.
				getPindanData();
			}

		});

	}

	/**
	 * Featured-card values filled from the first currentmain item in getData; the two image fields
	 * decide which card layout is shown.
	 */
	private String desc;
	private String subtitle;
	private String title;
	private RecyclerAdapter recyclerAdapter;
	private RecyclerView recycler;
	private List<HomePindanBeanItem> listRecycler;
	/**
	 * Kept in a field because the header click listener reads its top link at click time, not when
	 * the listener is created.
	 */
	private HomePindanBeanData data;
	private TextView home_pindan ;
	private String oneimg_url;
	private String img_url;

	/**
	 * 获取拼单数据
	 */
	private void getPindanData() {
		// Fetches page 1 of the pindan list and binds it to the horizontal recycler; unlike
		// getData it sends no cookie and uses the HttpUtils defaults.
		HttpUtils utils = new HttpUtils();
		String url="http://m.insurer.example/api2/util/ajaxHomeSpell?page=1";
	    utils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// A failed pindan request is silently ignored, leaving the recycler as it was.
				if (!isAdded()) return;

			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (!isAdded()) return;
				String result = arg0.result;
				
				Log.e("long", result);
				Gson gson = new Gson();
				beanRecycler = gson.fromJson(result, HomePindanBean.class);
				// The response's data object supplies both the item list for the adapter and the
				// link behind the header text.
				data = beanRecycler.getData();
				
					listRecycler = data.getList();
				
				Log.e("long", "list的值"+listRecycler.toString());
				recyclerAdapter = new RecyclerAdapter(getActivity(), listRecycler);
				// The link is read from data when the header is tapped, so it reflects the most
				// recent successful load.
				home_pindan.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String link = data.getTopLinkto();
						Intent intent = new Intent(getActivity(),PindanWebViewActivity.class);
						intent.putExtra("url", link);
						startActivity(intent);
					}
				});
				recycler.setAdapter(recyclerAdapter);

				// Each item opens its own linkto in PindanWebViewActivity; position indexes
				// listRecycler, the same list the adapter was built from.
				recyclerAdapter.setOnItemClickLitener(new OnItemClickLitener() {
					@Override
					public void onItemClick(View view, int position) {
						Intent intent = new Intent(getActivity(),PindanWebViewActivity.class);
						intent.putExtra("url", listRecycler.get(position).getLinkto());
						startActivity(intent);
					}
				});
			}
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; all view lookups and loading happen in onViewCreated.
		view = inflater.inflate(R.layout.home, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Binds views, sets up listeners and the pager, then starts loading; getData runs here, so
		// every field its callback writes to must be looked up before that call.
		home_pindan = (TextView) view.findViewById(R.id.home_pindan_paihang);
		recycler = (RecyclerView) view.findViewById(R.id.home_recycler_pindan);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		// Horizontal orientation makes the pindan list scroll sideways.
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recycler.setLayoutManager(linearLayoutManager);
		mViewPager = (ViewPager) view.findViewById(R.id.home_mviewpager);
		group = (ViewGroup) view.findViewById(R.id.home_point_group);
		zhuda_txt = (TextView) view.findViewById(R.id.home_zhuda_txt);
		zhuda_ll = (LinearLayout) view.findViewById(R.id.home_zhuda_ll);
		zhuda_oneimg = (ImageView) view.findViewById(R.id.home_zhuda_oneimg);
		zhuda_img_right = (ImageView) view.findViewById(R.id.home_zhuda_right);
		zhuda_subtitle = (TextView) view.findViewById(R.id.home_zhuda_subtitle);
		zhuda_desc_title = (TextView) view.findViewById(R.id.home_zhuda_txt1);
		zhuda_desc_line1 = (TextView) view.findViewById(R.id.home_zhuda_txt2);
		zhuda_desc_line2 = (TextView) view.findViewById(R.id.home_zhuda_txt3);
		
		newUser = (ImageView) view.findViewById(R.id.home_newuser);
		palace = (ImageView) view.findViewById(R.id.home_palace);
		teach = (TextView) view.findViewById(R.id.home_teach);
		kefu = (TextView) view.findViewById(R.id.home_kefu);
		chakan = (TextView) view.findViewById(R.id.home_check);
		lipei = (TextView) view.findViewById(R.id.home_lipei);
		//健康险   
		 jiankang =(RelativeLayout) view.findViewById(R.id.home_type_jiankang);
		 yiwai =(RelativeLayout) view.findViewById(R.id.home_type_yiwai);
		 lvxing =(RelativeLayout) view.findViewById(R.id.home_type_lvxing);
		 tuanxian =(RelativeLayout) view.findViewById(R.id.home_type_tuanxian);
		//秒杀
		miaosha = (LinearLayout) view.findViewById(R.id.home_miaosha);
		//青少年 child
		child = (LinearLayout) view.findViewById(R.id.home_age_child);
		child_icon = (ImageView) view.findViewById(R.id.home_age_child_icon);
		child_txt = (TextView) view.findViewById(R.id.home_age_child_txt);
		//成年人  
		audult = (LinearLayout) view.findViewById(R.id.home_age_adult);
		self_icon = (ImageView) view.findViewById(R.id.home_age_adult_icon);
		self_txt = (TextView) view.findViewById(R.id.home_age_adult_txt);
		//老年人
		old = (LinearLayout) view.findViewById(R.id.home_age_old);
		old_icon = (ImageView) view.findViewById(R.id.home_age_old_icon);
		old_txt = (TextView) view.findViewById(R.id.home_age_old_txt);
		
		child_txt1 = (TextView) view.findViewById(R.id.home_age_child_txt1);
		self_txt1 = (TextView) view.findViewById(R.id.home_age_adult_txt1);
		old_txt1 = (TextView) view.findViewById(R.id.home_age_old_txt1);
		child_txt2 = (TextView) view.findViewById(R.id.home_age_child_txt2);
		self_txt2 = (TextView) view.findViewById(R.id.home_age_adult_txt2);
		old_txt2 = (TextView) view.findViewById(R.id.home_age_old_txt2);
		//本期专家推荐
		zhuda = (FrameLayout) view.findViewById(R.id.home_zhuda);
		
		// Each tappable area is routed to this fragment's onClick, which dispatches by view id.
		zhuda.setOnClickListener(this);
		child.setOnClickListener(this);
		audult.setOnClickListener(this);
		old.setOnClickListener(this);
		miaosha.setOnClickListener(this);
		jiankang.setOnClickListener(this);
		yiwai.setOnClickListener(this);
		lvxing.setOnClickListener(this);
		tuanxian.setOnClickListener(this);
		teach.setOnClickListener(this);
		kefu.setOnClickListener(this);
		chakan.setOnClickListener(this);
		lipei.setOnClickListener(this);
		newUser.setOnClickListener(this);
		palace.setOnClickListener(this);
		// 获取轮播图片的数据和第两个模块的文字和图片的网络数据
		getData();
		// viewpager选择监控
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Forwards the newly selected position to the handler as arg1 of message 4.
				handler.sendMessage(Message.obtain(handler, 4, position, 0));
				// The pager position is mapped onto a dot with a modulo: with 3 banners, position
				// 1073741824 gives index 1, so dot 1 is focused and the other two are reset.
				int index = position % list.size();
				for (int i = 0; i < list.size(); i++) {
					imageDots[index].setBackgroundResource(R.drawable.point_focused);
					if (index != i) {
						imageDots[i].setBackgroundResource(R.drawable.point_normal);
					}
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Message 1 is queued 5 s after scrolling comes to rest and message 2 is sent as
				// soon as the user starts dragging; the settling state sends nothing.
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:// 空闲
					handler.sendEmptyMessageDelayed(1, 5000);
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
					handler.sendEmptyMessage(2);
					break;
				case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
					break;
				}

			}
		});
		// 设置viewpager切换条目的速度
		try {
			// Replaces ViewPager's private mScroller by reflection so page changes use
			// FixedSpeedScroller; if the field is missing or inaccessible, the stack trace is
			// printed and the default scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			// interpolator:加速,就会使屏幕滑动渐变率先挺慢,然后渐渐加速(越来越快)
			scroller = new FixedSpeedScroller(mViewPager.getContext(), new AccelerateInterpolator());
			// Page switches are set to 200 with an accelerating interpolator, starting slow and
			// speeding up.
			scroller.setTime(200);
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Passing true tells ViewPager to draw pages in reverse order, which DepthPageTransformer
		// relies on when pages overlap.
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		// Starts in the middle of the int range, 1073741823, so the user can swipe in both
		// directions; with 3 banners this position mod 3 is 0, matching the initially focused
		// first dot.
		mViewPager.setCurrentItem(Integer.MAX_VALUE >> 1);
		// The first auto-scroll message is queued 5 s after the view is set up, independent of the
		// network load.
		handler.sendEmptyMessageDelayed(3, 5000);
	}

	/**
	 * Each case logs an analytics event named after the entry and then starts the matching screen;
	 * most open WebViewActivity with a url and a title extra.
	 */
	@Override
	public void onClick(View v) {
		// The session id is read once here and only the newuser and palace cases use it; the
		// policy case reads it again itself.
		SharedPreferences data = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
		String sid = data.getString("sid", "");
		switch (v.getId()) {
		// 买保险教程
		case R.id.home_teach:
			// The tutorial, customer-service, flash-sale and product-type cases all use fixed URLs
			// rather than downloaded data.
			MobclickAgent.onEvent(getActivity(), "teach");
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", "http://m.insurer.example/home/sanfenzhong");
			intent.putExtra("title", "教你买保险");
			startActivity(intent);
			break;
		// 在线客服
		case R.id.home_kefu:
			MobclickAgent.onEvent(getActivity(), "kefu");
			Intent intent5 = new Intent(getActivity(), WebViewActivity.class);
			intent5.putExtra("url", "http://chat10.live800.com/live800/chatClient/chatbox.jsp?companyID=YOUR_COMPANY_ID&configID=YOUR_CONFIG_ID&jid=YOUR_JID");
			intent5.putExtra("title", "客服服务");
			startActivity(intent5);
			break;
		// 保单查看
		case R.id.home_check:
			MobclickAgent.onEvent(getActivity(), "check");
			SharedPreferences data2 = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
			String sid2 = data2.getString("sid", "");
			// Without a stored sid the user is sent to login (type 0); with one, straight to the
			// policy list filtered by "all"; both use the same slide transition.
			if (TextUtils.isEmpty(sid2)) {
				Intent intent3 = new Intent(getActivity(), LoginActivity.class);
				intent3.putExtra("type", 0);
				startActivity(intent3);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				Intent intent4 = new Intent(getActivity(), MyPolicyActivity_2.class);
				intent4.putExtra("tag", "all");
				startActivity(intent4);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		// 理赔服务
		case R.id.home_lipei:
			MobclickAgent.onEvent(getActivity(), "lipei");
			Intent intent2 = new Intent(getActivity(), LiPeiActivity.class);
			intent2.putExtra("type", 0);
			startActivity(intent2);
			break;
		/**
		 * 秒杀超值购
		 */
		case R.id.home_miaosha:
			MobclickAgent.onEvent(getActivity(), "miaosha");
			Intent intent10 = new Intent(getActivity(), WebViewActivity.class);
			intent10.putExtra("url", "http://m.insurer.example/promotion/get_list");
			intent10.putExtra("title", "限时抢购");
			startActivity(intent10);
			break;
		/**
		 * 本期主打
		 */
		case R.id.home_zhuda: 
			MobclickAgent.onEvent(getActivity(), "zhuda");
			Intent intent14 = new Intent(getActivity(), WebViewActivity.class);
			// linkto is only set once getData has succeeded; until then this extra is null.
			intent14.putExtra("url", linkto);
			intent14.putExtra("title", "本期主打");
			startActivity(intent14);
			break;
		
		case R.id.home_age_child: //青少年
			MobclickAgent.onEvent(getActivity(), "child");
			Intent intent11 = new Intent(getActivity(), WebViewActivity.class);
			// url_young, url_self and url_old are only set once getData has succeeded; until then
			// these extras are null.
			intent11.putExtra("url", url_young);
			intent11.putExtra("title", "关爱孩子");
			startActivity(intent11);
			break;
		case R.id.home_age_adult:  //成年人
			MobclickAgent.onEvent(getActivity(), "adult");
			Intent intent12 = new Intent(getActivity(), WebViewActivity.class);
			intent12.putExtra("url", url_self);
			intent12.putExtra("title", "大人的礼物");
			startActivity(intent12);
			break;
		case R.id.home_age_old: //老年人
			MobclickAgent.onEvent(getActivity(), "old");
			Intent intent13 = new Intent(getActivity(), WebViewActivity.class);
			intent13.putExtra("url", url_old);
			intent13.putExtra("title", "孝敬父母");
			startActivity(intent13);
			break;
		//健康险
		case R.id.home_type_jiankang:
			MobclickAgent.onEvent(getActivity(), "jiankang");
			Intent intent6 = new Intent(getActivity(), WebViewActivity.class);
			intent6.putExtra("url", "http://m.insurer.example/product/index?tab=1");
			intent6.putExtra("title", "健康险");
			startActivity(intent6);
			break;
		case R.id.home_type_yiwai:
			MobclickAgent.onEvent(getActivity(), "yiwai");
			Intent intent7 = new Intent(getActivity(), WebViewActivity.class);
			intent7.putExtra("url", "http://m.insurer.example/product/index?tab=2");
			intent7.putExtra("title", "意外险");
			startActivity(intent7);
			break;
		case R.id.home_type_lvxing:
			MobclickAgent.onEvent(getActivity(), "lvxing");
			Intent intent8 = new Intent(getActivity(), WebViewActivity.class);
			intent8.putExtra("url", "http://m.insurer.example/product/index?tab=3");
			intent8.putExtra("title", "旅行险");
			startActivity(intent8);
			break;
		case R.id.home_type_tuanxian:
			MobclickAgent.onEvent(getActivity(), "tuanxian");
			Intent intent9 = new Intent(getActivity(), WebViewActivity.class);
			intent9.putExtra("url", "http://group.insurer.example/simple_wap/activity_access?pk_campaign=waptuanxian");
			intent9.putExtra("title", "企业团险");
			startActivity(intent9);
			break;
			
		case R.id.home_newuser: // 新用户专享
			MobclickAgent.onEvent(getActivity(), "newuser");
			// Both branches start ExclusiveActivity, so the sid does not change the destination.
			if(TextUtils.isEmpty(sid)){
				Intent intent1 = new Intent(getActivity(), ExclusiveActivity.class);
				startActivity(intent1);
			}else{
				Intent intent1 = new Intent(getActivity(), ExclusiveActivity.class);
				startActivity(intent1);
			}
			break;
		case R.id.home_palace: // 建议留言
			MobclickAgent.onEvent(getActivity(), "palace");
			// Both branches start SuggestionPalace, so the sid does not change the destination.
			if(TextUtils.isEmpty(sid)){
				Intent intent1 = new Intent(getActivity(), SuggestionPalace.class);
				startActivity(intent1);
			}else{
				Intent intent1 = new Intent(getActivity(), SuggestionPalace.class);
				startActivity(intent1);
			}
			break;
		}
	}

	/**
	 * Paired with onPageEnd in onPause so the analytics library can track time spent on the "Home"
	 * page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Home");
	}

	@Override
	public void onPause() {
		// Closes the "Home" page span opened in onResume; the name must match exactly for the two
		// calls to pair up.
		super.onPause();
		MobclickAgent.onPageEnd("Home");
	}

}
