/*
 * Builds the profile tab as a pull-to-zoom scroll view. Its header shows the login area, points
 * and coupons, and its content list holds entries that open other activities. Login state lives in
 * the "mellavo" shared preferences under the keys sid, nickname and headimgurl: init() reads it
 * once to fill the header, and three broadcast receivers ("login", "register_login", "logout")
 * refresh or reset the header later. getData() and getNum() ask the server for points, coupons,
 * agent permission and the unpaid-order and unread-message counts; both send the SERVERID cookie
 * from the "servercookie" preferences and save any new value found in response headers. The
 * receivers and the EventBus subscription are registered in onCreateView() and onViewCreated() and
 * released in onDestroy(), so each registration needs its matching release.
 */
package com.mellavo.datebaoapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavo.datebaoapp.CouponActivity;
import com.mellavo.datebaoapp.HealthServiceActivity;
import com.mellavo.datebaoapp.JifenActivity;
import com.mellavo.datebaoapp.LiPeiActivity;
import com.mellavo.datebaoapp.LoginActivity;
import com.mellavo.datebaoapp.MainActivity;
import com.mellavo.datebaoapp.MsgActivity;
import com.mellavo.datebaoapp.MyPolicyActivity_2;
import com.mellavo.datebaoapp.PindanActivity;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.SettingActivity;
import com.mellavo.datebaoapp.StepsActivity;
import com.mellavo.datebaoapp.TuiJianYouJiang;
import com.mellavo.datebaoapp.YanZhengActivity;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.pullzoom.PullToZoomScrollViewEx;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.PicUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@SuppressLint("CutPasteId")
public class Mine extends Fragment implements OnClickListener {

	private Context mContext;
	private View view;
	private LinearLayout login;
	private TextView mNick;
	private ImageView mHead;
	private RelativeLayout jifen;
	/**
	 * Session id copied from preferences in init(); login() tests this copy, so it holds the state
	 * at init time and the receivers never update it.
	 */
	private String sid;
	/**
	 * Nickname read in init() and used only there to fill the header.
	 */
	private String nickname;
	private TextView jifenTxt;
	private TextView youhuiquanTxt;
	private RelativeLayout youhuiquan;
	private RelativeLayout mMinePolicy;
	private RelativeLayout mLiPei;
	private RelativeLayout mYanZheng;
	private RelativeLayout mSetting;
	private RelativeLayout mMsg;
	/**
	 * Unread-message badge: getNum() sets its count and background, and tapping the message entry
	 * hides it.
	 */
	private TextView mine_content_msg_num;

	private RelativeLayout insurance_baozhangzhong;
	private RelativeLayout insurance_daixubao;
	private RelativeLayout insurance_daizhifu;
	private RelativeLayout mine_content_health;
	/**
	 * Unpaid-order badge inside the "daizhifu" row: getNum() sets its count and background, and
	 * tapping the row hides it.
	 */
	private TextView insurance_daizhifu_txt;
	private MainActivity activity;

	/**
	 * Agent entry: init() hides it, and the permissions request in getData() shows it only when
	 * the response code is "0".
	 */
	private RelativeLayout mTuiGuang;

	/**
	 * Same view as the local scrollView in init(); the child views, including the one getNum()
	 * looks up again after a failure, are found through its getPullRootView().
	 */
	private PullToZoomScrollViewEx scroll;
	/**
	 * Steps entry: init() hides it, and getNum() makes it visible whenever the count request
	 * returns code 0.
	 */
	private RelativeLayout mine_content_steps;
	private RelativeLayout mine_content_pindan;

	/**
	 * Registers with EventBus so the "refresh" subscriber below receives posts; onDestroy() undoes
	 * the registration.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mine, null);
		EventBus.getDefault().register(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("login");
		// The receivers are registered on the host activity before init(), so header updates
		// broadcast from here on reach this fragment; onDestroy() unregisters each one.
		getActivity().registerReceiver(mReceiver, filter);
		IntentFilter filterLogout = new IntentFilter();
		filterLogout.addAction("logout");
		getActivity().registerReceiver(logoutReceiver, filterLogout);

		// 首页登录注册后返回的广播类
		IntentFilter m_filter = new IntentFilter();
		m_filter.addAction("register_login");
		getActivity().registerReceiver(mRegisterReceiver, m_filter);

		init();
		activity = new MainActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * EventBus subscriber for posts tagged "refresh". The boolean it receives is ignored, and only
	 * the badge counts are reloaded through getNum().
	 */
	@Subscriber(tag = "refresh")
	private void refresh(boolean refresh) {
		getNum();
	}

	/**
	 * Releases everything registered in onCreateView() and onViewCreated(); the receiver calls
	 * need getActivity() to be non-null at this point.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		getActivity().unregisterReceiver(logoutReceiver);
		getActivity().unregisterReceiver(mRegisterReceiver);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * On "logout", restores the logged-out header text and image and makes the login area
	 * clickable again, so a tap reaches login().
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			mNick.setText("登录/注册");
			mHead.setImageResource(R.drawable.weidenglu);
			jifenTxt.setText("积分");
			youhuiquanTxt.setText("优惠券");
			login.setClickable(true);
		}

	};

	/**
	 * On "login", reads the stored avatar URL and nickname. A non-empty URL is loaded through
	 * BitmapUtils with the disk cache on, and PicUtils clips the bitmap to a circle once it
	 * arrives; a failed load leaves the view untouched. A null or empty URL shows the default icon
	 * instead. Points, coupons and counts are then reloaded on a new thread.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			String img = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("headimgurl",
					null);
			String name = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("nickname", "");
			if (!TextUtils.isEmpty(img)) {
				BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
				bitmapUtils.configDiskCacheEnabled(true);
				bitmapUtils.display(mHead, img, new BitmapLoadCallBack<ImageView>() {

					@Override
					public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						mHead.setImageBitmap(PicUtils.getCircleBitmap(bitmap));
					}

					@Override
					public void onLoadFailed(ImageView container, String uri, Drawable drawable) {

					}
				});
			} else {
				mHead.setImageResource(R.drawable.denglu);
			}
			mNick.setText(name);
			// Locks the login area, so a logged-in user can no longer open the login screen from
			// the header.
			login.setClickable(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					getData();
					getNum();
				}
			}).start();
		}

	};

	// 首页登录注册后
	private BroadcastReceiver mRegisterReceiver = new BroadcastReceiver() {

		// Works like the "login" receiver, but only a null URL falls back to the default icon; an
		// empty URL is still passed to BitmapUtils.
		@Override
		public void onReceive(Context context, Intent intent) {
			String img = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("headimgurl",
					null);
			String name = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("nickname", "");
			if (img != null) {
				BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
				bitmapUtils.configDiskCacheEnabled(true);
				bitmapUtils.display(mHead, img, new BitmapLoadCallBack<ImageView>() {

					@Override
					public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						mHead.setImageBitmap(PicUtils.getCircleBitmap(bitmap));
					}

					@Override
					public void onLoadFailed(ImageView container, String uri, Drawable drawable) {

					}
				});
			} else {
				mHead.setImageResource(R.drawable.denglu);
			}
			mNick.setText(name);
			login.setClickable(false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					getData();
					getNum();
				}
			}).start();
		}

	};

	/**
	 * Stores the activity as context, and init() inflates the header, zoom and content layouts
	 * from it; the fragment lifecycle runs onAttach before onViewCreated, so it is set in time.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Assembles the pull-to-zoom layout, looks up every header and content view, attaches the
	 * click handlers, starts the first data requests and fills the header from stored login state.
	 */
	private void init() {
		PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) view.findViewById(R.id.mine_scroll);
        View headView = LayoutInflater.from(mContext).inflate(R.layout.mine_head, null, false);
        View zoomView = LayoutInflater.from(mContext).inflate(R.layout.mine_pullzoom, null, false);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.mine_content, null, false);
        scrollView.setHeaderView(headView); // 设置头部View
        scrollView.setZoomView(zoomView); // 设置缩放的View
        scrollView.setScrollContentView(contentView); // 设置滑动的View
		scroll = (PullToZoomScrollViewEx) view.findViewById(R.id.mine_scroll);
		login = (LinearLayout) scroll.getPullRootView().findViewById(R.id.mine_head_login);
		mNick = (TextView) scroll.getPullRootView().findViewById(R.id.mine_head_login_txt);
		mHead = (ImageView) scroll.getPullRootView().findViewById(R.id.mine_head_login_icon);
		jifen = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_head_jifen);
		jifenTxt = (TextView) scroll.getPullRootView().findViewById(R.id.mine_head_jifen_txt);
		youhuiquan = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_head_youhuiquan);
		youhuiquanTxt = (TextView) scroll.getPullRootView().findViewById(R.id.mine_head_youhuiquan_txt);
		mMinePolicy = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_mine_insurance);
		mLiPei = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_lipei);
		mYanZheng = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_policyvalidate);
		mSetting = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_setting);
		mMsg = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_msg);
		mTuiGuang = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_dailiren);

		insurance_baozhangzhong = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.insurance_ing_rl);
		insurance_daixubao = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.insurance_daixubao_rl);
		insurance_daizhifu = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.insurance_daizhifu_rl);
		// Looked up inside its own row rather than through the whole pull root view.
		insurance_daizhifu_txt = (TextView) insurance_daizhifu.findViewById(R.id.insurance_daizhifu_txt);

		//未读消息数
		mine_content_msg_num = (TextView) scroll.getPullRootView().findViewById(R.id.mine_content_msg_num);

		// The agent and steps entries start hidden, and the server responses in getData() and
		// getNum() decide whether to show them.
		mTuiGuang.setVisibility(View.GONE);
		mine_content_health = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_health);
		mine_content_steps = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_steps);
		mine_content_steps.setVisibility(View.GONE);
		mine_content_pindan = (RelativeLayout) scroll.getPullRootView().findViewById(R.id.mine_content_pindan);

		login.setOnClickListener(this);
		jifen.setOnClickListener(this);
		youhuiquan.setOnClickListener(this);

		// These requests run before the stored-state check below and send whatever sid is stored,
		// which is an empty string when logged out.
		getData();
		getNum();

		mine_content_pindan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pindan();
			}
		});

		mine_content_steps.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), StepsActivity.class);
				startActivity(intent);
			}
		});
		insurance_baozhangzhong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				minePolicy("baozhangzhong");
			}
		});

		insurance_daixubao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				minePolicy("daixubao");
			}

		});

		insurance_daizhifu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the badge locally before opening the unpaid list; the next getNum() shows
				// it again while the count is still above zero.
				int isVisible = insurance_daizhifu_txt.getVisibility();
				if (isVisible == View.VISIBLE) {
					insurance_daizhifu_txt.setVisibility(View.GONE);
				}
				minePolicy("daizhifu");
			}
		});

		mine_content_health.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				healthService();// 健康服务
			}
		});

		mMinePolicy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				minePolicy("all");
			}
		});
		mLiPei.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				lipei();
			}
		});
		mYanZheng.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				validate();
			}
		});
		mSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				set();
			}
		});
		mMsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int isVisible = mine_content_msg_num.getVisibility();
				if (isVisible == View.VISIBLE) {
					mine_content_msg_num.setVisibility(View.GONE);
				}
				msg();
			}
		});

		mTuiGuang.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dailiren();
			}
		});

		// There are three outcomes. If sid and nickname are set and there is no avatar URL, the
		// default icon is shown and the login area is locked. If all three are set, the avatar is
		// loaded and the nickname shown. Any other case leaves the layout's logged-out header as
		// it is.
		SharedPreferences sp = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE);
		nickname = sp.getString("nickname", "");
		sid = sp.getString("sid", "");
		if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(nickname)
				&& TextUtils.isEmpty(sp.getString("headimgurl", ""))) {
			mNick.setText(nickname);
			mHead.setImageResource(R.drawable.denglu);
			login.setClickable(false);
		} else if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(nickname)
				&& !TextUtils.isEmpty(sp.getString("headimgurl", ""))) {
			BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
			bitmapUtils.configDiskCacheEnabled(true);
			bitmapUtils.display(mHead, sp.getString("headimgurl", ""),
					new BitmapLoadCallBack<ImageView>() {

						@Override
						public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
								BitmapDisplayConfig config, BitmapLoadFrom from) {
							mHead.setImageBitmap(PicUtils.getCircleBitmap(bitmap));
						}

						@Override
						public void onLoadFailed(ImageView container, String uri, Drawable drawable) {

						}
					});
			mNick.setText(nickname);
		}
	}

	/**
	 * Reports page start and page end to the analytics agent under the name "Mine"; the calls are
	 * paired across onResume and onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Mine");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Mine");
	}

	/**
	 * 获取保险数据
	 */
	private void getNum() {
		// Sends a GET to the order-count endpoint, with sid in the query string and the stored
		// SERVERID as a cookie header; the response fills the unpaid-order and unread-message
		// badges.
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		String serverid = getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE)
				.getString("SERVERID", "");

		String url = "https://m.insurer.example/api2/personal/orders_count?sid=" + sid;
		RequestParams params = new RequestParams();
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Every callback checks isAdded() first, because the response can arrive after the
				// fragment is detached, when getActivity() and the views can no longer be used.
				if (!isAdded()) return;
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (!isAdded()) return;
				String result = arg0.result;
				Log.e("long", "long==" + result);
				try {
					// Any response header whose value contains SERVERID has its first nine
					// characters dropped, and the rest is committed as the cookie value for later
					// requests. If an exception is thrown while doing this, the whole request is
					// sent again.
					org.apache.http.Header[] headers = arg0.getAllHeaders();
					if (headers != null && headers.length > 0) {
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("SERVERID")) {
								String s = headers[i].getValue().substring(9);
								getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
										.putString("SERVERID", s).commit();
							}
						}
					}
				} catch (Exception e1) {
					getNum();
				}

				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					// The badges change only for code 0; any other code leaves every view as it
					// is.
					if (code == 0) {
						mine_content_steps.setVisibility(View.VISIBLE);
						JSONObject o = obj.optJSONObject("data");
						int unpay = o.optInt("unpay_num");// 待付款数量
						int message = o.optInt("message_num"); // 未读消息数量
						// For example, unpay 3 gets the red_round background and the text "3",
						// while unpay 12 gets red_oval and "12". A negative count matches neither
						// branch and leaves the badge unchanged.
						if (unpay == 0) {
							insurance_daizhifu_txt.setVisibility(View.GONE);
						} else if (unpay > 0) {
							if (unpay < 10) {
								insurance_daizhifu_txt.setBackgroundResource(R.drawable.red_round);
							} else {
								insurance_daizhifu_txt.setBackgroundResource(R.drawable.red_oval);
							}
							insurance_daizhifu_txt.setVisibility(View.VISIBLE);
							insurance_daizhifu_txt.setText(unpay + "");
						}

						// Unread messages follow the same badge rule. If an exception is thrown,
						// the badge view is looked up again through the scroll view and the
						// request is repeated.
						try {
							if (message == 0) {
								mine_content_msg_num.setVisibility(View.GONE);
							} else if (message > 0) {
								if (message < 10) {
									mine_content_msg_num.setBackgroundResource(R.drawable.red_round);
								} else {
									mine_content_msg_num.setBackgroundResource(R.drawable.red_oval);
								}
								mine_content_msg_num.setVisibility(View.VISIBLE);
								mine_content_msg_num.setText(message + "");
							}
						} catch (Exception e) {
							mine_content_msg_num = (TextView) scroll.getPullRootView().findViewById(R.id.mine_content_msg_num);
							getNum();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// Posts sid as a form field to the index-data endpoint. On code 0 it fills the points and
		// coupon labels and then asks the permissions endpoint whether to show the agent entry. On
		// code 10 it logs in again and then calls itself once more.
		final String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		String url = "http://m.insurer.example/api2/personal/indexdata";
		HttpUtils utils = new HttpUtils();
		final String serverid = getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE)
				.getString("SERVERID", "");
		RequestParams params = new RequestParams();
		params.addBodyParameter("sid", sid);
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (!isAdded()) return;
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (!isAdded()) return;
				String result = arg0.result;

				try {
					org.apache.http.Header[] headers = arg0.getAllHeaders();
					if (headers != null && headers.length > 0) {
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("SERVERID")) {
								String s = headers[i].getValue().substring(9);
								getActivity().getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
										.putString("SERVERID", s).commit();
							}
						}
					}
				} catch (Exception e1) {
					getData();
				}

				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						// The first two entries of "res" become the points and coupon texts. With
						// a single entry, the points label is set before get(1) throws; the
						// JSONException is caught below and the coupon label keeps its old text.
						JSONArray array = obj.getJSONArray("res");
						jifenTxt.setText("积分  " + array.get(0).toString());
						youhuiquanTxt.setText("优惠券  " + array.get(1).toString());

						array.toString();

						// 判断是否显示代理人
						String url_daili = "http://m.insurer.example/api2/personal/ajaxPermissions";
						// This nested request reuses the sid and SERVERID captured before the
						// outer request, not any SERVERID the outer response has just saved.
						HttpUtils utitls = new HttpUtils();
						RequestParams params = new RequestParams();
						params.addBodyParameter("sid", sid);
						params.addHeader("COOKIE", "SERVERID=" + serverid);
						utitls.send(HttpRequest.HttpMethod.POST, url_daili, params, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0, String arg1) {
								if (!isAdded()) return;
							}

							@Override
							public void onSuccess(ResponseInfo<String> arg0) {
								if (!isAdded()) return;
								String result = arg0.result;
								org.apache.http.Header[] headers = arg0.getAllHeaders();
								if (headers != null && headers.length > 0) {
									for (int i = 0; i < headers.length; i++) {
										if (headers[i].getValue().contains("SERVERID")) {
											String s = headers[i].getValue().substring(9);
											getActivity()
													.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit()
													.putString("SERVERID", s).commit();
										}
									}
								}

								try {
									JSONObject obj = new JSONObject(result);
									// The code is read with optString, so a numeric 0 and the
									// string "0" both match and show the agent entry; any other
									// value hides it.
									String code = obj.optString("code");
									if (code.equals("0")) {
										mTuiGuang.setVisibility(View.VISIBLE);
									} else {
										mTuiGuang.setVisibility(View.GONE);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
					}
					// For code 10, the "times" value in the "logintype" preferences picks the
					// re-login call: 0 uses loginForCustom and 1 uses loginForWeiXin. Any other
					// value, including the default -1, does nothing. After login, doAfter reruns
					// getData() only while the fragment is still attached.
					if (code == 10) {
						int type = getActivity().getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times",
								-1);
						if (type == 0) {
							IsLogin.getInstance().loginForCustom(getActivity(), new LoginForDo() {
								public void doAfter() {
									if (isAdded()) getData();
								}
							});
						} else if (type == 1) {
							IsLogin.getInstance().loginForWeiXin(getActivity(), new LoginForDo() {
								public void doAfter() {
									if (isAdded()) getData();
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * init() binds this method only to the login, points and coupon views. The other views get
	 * their own listeners there, and those listeners call the same helpers.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_content_mine_insurance: {// 我的保单
			minePolicy("all");
			break;
		}
		case R.id.mine_content_dailiren: {// 我是代理人
			dailiren();
			break;
		}
		case R.id.mine_content_policyvalidate: {// 保险验证
			validate();
			break;
		}
		case R.id.mine_content_lipei: {// 索赔状态
			lipei();
			break;
		}
		case R.id.mine_content_msg: {// 消息
			msg();
			break;
		}
		case R.id.mine_content_setting: {// 设置
			set();
			break;
		}
		case R.id.mine_head_login: {// 登录
			login();
			break;
		}
		case R.id.mine_head_jifen: {// 积分
			jifen();
			break;
		}
		case R.id.mine_head_youhuiquan: {// 优惠券
			coupon();
			break;
		}
		}
	}

	private void dailiren() {
		Intent intent = new Intent(getActivity(), TuiJianYouJiang.class);
		startActivity(intent);
	}

	// 积分
	private void jifen() {
		// Shared pattern for points, messages, coupons, group orders, health service and policies:
		// with an empty sid the login screen opens and the host activity is finished, otherwise
		// the target activity opens. Both paths use the same slide-in transition.
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		if (TextUtils.isEmpty(sid)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(getActivity(), JifenActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 消息
	private void msg() {
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		if (TextUtils.isEmpty(sid)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(getActivity(), MsgActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 查询理赔
	private void lipei() {
		Intent intent = new Intent(getActivity(), LiPeiActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	// 保险验证
	private void validate() {
		Intent intent = new Intent(getActivity(), YanZhengActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	// 优惠券
	private void coupon() {
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		if (TextUtils.isEmpty(sid)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(getActivity(), CouponActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 拼单
	private void pindan() {
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		if (TextUtils.isEmpty(sid)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(getActivity(), PindanActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 健康服务
	private void healthService() {
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		if (TextUtils.isEmpty(sid)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(getActivity(), HealthServiceActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 检查登录状态
	private void minePolicy(String tag) {
		// The tag extra tells the policy screen which list to show. For example, tapping the
		// unpaid row passes "daizhifu", and the policy entry passes "all".
		String sid = getActivity().getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		if (TextUtils.isEmpty(sid)) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Intent intent = new Intent(getActivity(), MyPolicyActivity_2.class);
			intent.putExtra("tag", tag);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 用户登录
	private void login() {
		// Tests the sid field copied in init(), not the current preferences. After a login
		// broadcast the receiver already makes this area unclickable, so taps no longer reach
		// here.
		if (!TextUtils.isEmpty(sid)) {
			login.setClickable(false);
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	// 设置
	private void set() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivity(intent);
		// Finishes the host activity after starting settings, unlike lipei() and validate(), which
		// leave it running.
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
