/*
 * Shows a list of referral reward items loaded from the server, each row with a share button, plus
 * links to the rules, statistics and withdrawal screens. On create, init binds views and
 * listeners, then isLogin shows a progress dialog and asks IsLogin whether the stored sid is still
 * valid. If it is, or after a re-login chosen by the stored login type, getData fetches the list.
 * getData signs sid and timestamp with MD5, saves any SERVERID cookie returned, and parses the
 * JSON with Gson into bean and list before setting a new MyAdapter. The fields bean, list and
 * dialog are shared by the callbacks and the adapter, and list stays null until the first
 * successful load.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellavo.datebaoapp.bean.TuijianBean;
import com.mellavo.datebaoapp.bean.TuijianBean.TuiJianItem;
import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.MyListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the back, rules, statistics and withdrawal views registered in init.
 */
@SuppressWarnings("deprecation")
public class TuiJianYouJiang extends BaseActivity implements OnClickListener {
	
	private TextView title;
	private MyListView mListView;
	private ImageView back;
	private TextView checkRull; //规则
	private SystemBarTintManager tintManager;
	/**
	 * Holds the last parsed response; item clicks read product URLs from it by position, so it
	 * must describe the same rows as list.
	 */
	private TuijianBean bean;
	private List<TuiJianItem> list;
	private MyAdapter adapter;
	private TextView statistics; //统计
	private TextView tixian; //提现
	/**
	 * Each ProgressDialog.show replaces this field; callbacks dismiss whichever dialog the field
	 * holds when they run.
	 */
	private ProgressDialog dialog;
	/**
	 * Passed to every ShareAction opened from a row; each outcome is shown as a short toast that
	 * names the platform.
	 */
	UMShareListener listener=new UMShareListener() {
		
		@Override
		public void onResult(SHARE_MEDIA platform) {
			 Toast.makeText(TuiJianYouJiang.this,platform+" 分享成功啦", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			 Toast.makeText(TuiJianYouJiang.this,platform+" 分享失败啦",  Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			 Toast.makeText(TuiJianYouJiang.this,platform+" 分享取消了",  Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up every view by id.
		setContentView(R.layout.activity_tuijianyoujiang);
		init();
		isLogin();
	}
	
	private void isLogin() {
		// Indeterminate and cancelable by the user; otherwise it is only dismissed in getData's
		// success callback.
		dialog = ProgressDialog.show(this, null, "请稍候", true, true);
		// Both values default to the empty string when nothing has been stored yet.
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		String serverid=getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		IsLogin.getInstance().isLogin(this, sid, serverid, new LoginCallback() {
			
			@Override
			public void unLogin() {
				// The login type is read from key "times". 0 goes to loginForCustom and 1 to
				// loginForWeiXin, and both then call getData. Any other value, including the
				// default -1, starts no login and no load, so the dialog stays showing.
				int type=getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
				if(type==0){
					IsLogin.getInstance().loginForCustom(TuiJianYouJiang.this, new LoginForDo() {
						@Override
						public void doAfter() {
							getData();
						}
					});
				}else if(type==1){
					IsLogin.getInstance().loginForWeiXin(TuiJianYouJiang.this, new LoginForDo() {
						@Override
						public void doAfter() {
							getData();
						}
					});
				}
			}
			
			@Override
			public void login() {
				getData();
			}
		});
	}
	/**
	 * Posts name, password and timestamp with an MD5 sign of the three joined by '#' plus a fixed
	 * suffix. For example, name "a", pwd "b" and time 1000 give "a#b#1000#" followed by the
	 * suffix.
	 */
	private void login(final String name,final String pwd) {
		HttpUtils utils = new HttpUtils();
		String url = "https://m.app.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		String str=name+"#"+pwd+"#"+String.valueOf(time)+"#YOUR_SIGN_SALT";
		String sign=MD5Util.MD5(str);
		params.addBodyParameter("sign",sign);
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(
					ResponseInfo<String> response) {
				String result = response.result;
				String laravelSession = null,phpSessId = null;
				Header[] headers = response.getAllHeaders();
				response.getHeaders("Set-Cookie");
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						// Header values are matched with contains, and the cookie name is taken to
						// start the value: substring(16) drops the 16 characters of
						// "laravel_session=".
						if (headers[i].getValue().contains("laravel_session")) {
							laravelSession = headers[i].getValue().trim()
									.substring(16);
						}
						// substring(10) drops the 10 characters of "PHPSESSID=".
						if (headers[i].getValue().contains("PHPSESSID")) {
							phpSessId = headers[i].getValue().trim()
									.substring(10);
						}
						// substring(9) drops the 9 characters of "SERVERID=".
						if (headers[i].getValue().contains("SERVERID")){
							getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", headers[i].getValue().trim().substring(9)).commit();
						}
					}
				}
				// If a cookie was not seen, Java string concatenation stores the text
				// "laravel_session=null" or "PHPSESSID=null".
				getSharedPreferences("appcookie", MODE_PRIVATE).edit()
						.putString("laravel_session", "laravel_session=" + laravelSession)
						.putString("PHPSESSID", "PHPSESSID=" + phpSessId).commit();
				try {
					JSONObject obj = new JSONObject(result);
					// Only code 0 continues; any other code, like onFailure, changes nothing
					// further.
					if (obj.optInt("code") == 0) {
						JSONObject o=obj.optJSONObject("data");
						String sid=o.optString("sid");
						int uid=o.optInt("uid");
						String headimgurl=o.optString("headimgurl");
						String nickname=o.optString("nickname");
						//先删除之前的数据
						SharedPreferences sp = getSharedPreferences("mellavo",
								MODE_PRIVATE);
						Editor edit = sp.edit();
						// Clearing first means keys from a previous account that inputData does
						// not overwrite are not left behind.
						edit.clear();
						edit.commit();
						//存入新数据
						inputData(sid, uid, nickname,
								headimgurl, name, pwd, o.optString("wapsid"));
						getData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error,
					String msg) {
			}
		});
	}
	/**
	 * Writes the session and profile into "mellavo"; sid is the key isLogin and getData read back.
	 */
	private void inputData(String sid, int uid, String nickname,String headimgurl, String name, String pwd,String wapsid) {
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headimgurl);
		edit.putString("phonenum", name);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		// commit writes synchronously, so the values are readable as soon as this returns.
		edit.commit();
	}
	
	private void getData() {
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString(
				"sid", "");
		long time = System.currentTimeMillis();
		// The string has two '#' before the suffix. For example, sid "abc" and time 1000 give
		// "abc#1000##" followed by the suffix.
		String s=sid+"#"+time+"#"+"#YOUR_SIGN_SALT";
		String sign=MD5Util.MD5(s);
		String url="http://m.app.example/api2/recommend/activitylist?sid="+sid+"&timestamp="+time+"&sign="+sign;
		HttpUtils utils=new HttpUtils();
		RequestParams params=new RequestParams();
		// Sends back the SERVERID value saved from earlier responses, or "SERVERID=" with nothing
		// after it if none was saved.
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// Dismissed as soon as any response arrives, whatever its code.
				dialog.dismiss();
				String result=response.result;
				Header[] headers=response.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							// Unlike login, the value is not trimmed before the 9-character prefix
							// is cut.
							String s = headers[i].getValue().substring(9);
							getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
						}
					} 
				}
				try {
					JSONObject obj=new JSONObject(result);
					// JSONObject is used only to check the code; Gson then parses the same string
					// again into the bean.
					if(obj.optInt("code")==0){
						Gson gson=new Gson();
						bean=gson.fromJson(result, TuijianBean.class);
						list = bean.getData();
						// A fresh adapter is built on every load, so it reads the newly assigned
						// list.
						adapter=new MyAdapter();
						mListView.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				T.showShort(TuiJianYouJiang.this, "网络连接错误");
			}
		});
	}
	
	private void init() {
		title=(TextView) findViewById(R.id.title_txt);
		title.setText("推荐有奖");
		mListView=(MyListView) findViewById(R.id.jiang_listview);
		back=(ImageView) findViewById(R.id.title_left);
		
		checkRull=(TextView) findViewById(R.id.jiang_guize);
		statistics=(TextView) findViewById(R.id.jiang_tongji); //统计
		tixian=(TextView) findViewById(R.id.jiang_tixian); //提现
		back.setOnClickListener(this);
		checkRull.setOnClickListener(this); //奖励规则
		statistics.setOnClickListener(this); 
		tixian.setOnClickListener(this); 
		
		// position indexes bean.getData(), the same list the adapter shows, so rows and URLs line
		// up.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(TuiJianYouJiang.this,DetailActivity.class);
				intent.putExtra("url", bean.getData().get(position).getProduct_url());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Reads the outer list field directly; it is only created after list is assigned, because
	 * getCount dereferences it.
	 */
	private class MyAdapter extends BaseAdapter{
		/**
		 * One holder field is shared by all getView calls and reassigned on each call before it is
		 * used.
		 */
		private ViewHolder holder;
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A null view means no row is available to recycle: inflate one and cache its children
			// in a tag. Otherwise, reuse the cached holder.
			if(view==null){
				holder=new ViewHolder();
				view=LayoutInflater.from(TuiJianYouJiang.this).inflate(R.layout.jiang_item, null);
				holder.name=(TextView) view.findViewById(R.id.jiang_item_name);
				holder.price=(TextView) view.findViewById(R.id.jiang_item_qian);
				holder.btn=(Button) view.findViewById(R.id.jiang_item_btn); //赚奖励
				holder.limit=(TextView) view.findViewById(R.id.jiang_item_limit);
				view.setTag(holder);
			}else{
				holder=(ViewHolder) view.getTag();
			}
			holder.name.setText(list.get(position).getLocal_product_name());
			// The brokerage is shown prefixed with the yuan sign, e.g. "12" shows as "￥12".
			holder.price.setText("￥"+list.get(position).getBrokerage());
			// The limit text is shown only when it is non-empty. Recycled rows must be set back to
			// GONE, or they would keep an earlier row's text.
			if(!TextUtils.isEmpty(list.get(position).getLimit_text())){
				holder.limit.setVisibility(View.VISIBLE);
				holder.limit.setText(list.get(position).getLimit_text());
			}else{
				holder.limit.setVisibility(View.GONE);
			}
			// Final locals capture this row's share data, so the click listener keeps the right
			// values even after the holder is reused for another row.
			final String share_content=list.get(position).getShare_content();
			final String share_title=list.get(position).getShare_title();
			final String img_url=list.get(position).getShare_image();
			final String share_url=list.get(position).getShare_url();
			// Setting a new listener on every bind replaces the one left by the row this view
			// showed before.
			holder.btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Limits the share panel to these four platforms.
					SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
		            		{
		                        SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.SINA,
		                        SHARE_MEDIA.QQ
		            		};
					new ShareAction(TuiJianYouJiang.this).setDisplayList(displaylist)
	                .withText(share_content)  
	                .withTitle(share_title)  
	                .withTargetUrl(share_url)  
	                .withMedia(new UMImage(TuiJianYouJiang.this,img_url))
	                .setListenerList(listener)
	                .open();  
				}
			});
			return view;
		}
		private class ViewHolder{
			private TextView name;
			private TextView price;
			private Button btn;
			private TextView limit;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Returns to MainActivity on the main_mine tab, the same as onBackPressed.
		case R.id.title_left: //返回
			intent=new Intent(this, MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
			startActivity(intent);
			finish();
			// Runs after finish so the exit uses these slide animations.
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.jiang_guize:
			intent=new Intent(this, TuiJianGuiZe.class);
			startActivity(intent);
			break;
		case R.id.jiang_tongji: //统计
			intent=new Intent(this,StatisticsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.jiang_tixian: //提现
			intent=new Intent(this,TiXian.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}
	
	/**
	 * Asks the islogin endpoint whether sid is valid; with an empty sid, no request is made and no
	 * dialog appears.
	 */
	private void tixian() { //提现状态判断
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		String url = "http://m.app.example/api2/account/islogin?sid="+sid;
		if(!TextUtils.isEmpty(sid)){
			dialog = ProgressDialog.show(this, null, "请稍候", true, true);
			HttpUtils utils=new HttpUtils();
			RequestParams params=new RequestParams();
			params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
			utils.send(HttpMethod.GET,url,params, new RequestCallBack<String>() {
				
				@TargetApi(Build.VERSION_CODES.ECLAIR)
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					Header[] headers = response.getAllHeaders();
					if (headers != null && headers.length > 0) {
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("SERVERID")) {
								// Stores the cookie value after cutting "SERVERID=" (9
								// characters), as in getData.
								String s = headers[i].getValue().substring(9);
								getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
							}
						} 
					}
					try {
						JSONObject obj=new JSONObject(result);
						if(obj.optInt("code")==0){
							// is_login 1 opens TiXian and keeps this screen. 0 opens TiXian and
							// finishes this screen. Any other value, or a non-zero code, leaves
							// the dialog showing.
							int is_login = obj.optJSONObject("data").optInt("is_login");
							if(is_login==1){ //直接进去
								dialog.dismiss();
								Intent intent=new Intent(TuiJianYouJiang.this,TiXian.class);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}else if(is_login==0){ //没登陆
								dialog.dismiss();
								Intent intent2=new Intent(TuiJianYouJiang.this, TiXian.class);
								startActivity(intent2);
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
	}
	
	/**
	 * Same check as tixian, but opens StatisticsActivity instead.
	 */
	private void tongji() { //统计登陆状态判断
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		String url = "http://m.app.example/api2/account/islogin?sid="+sid;
		if(!TextUtils.isEmpty(sid)){
			dialog = ProgressDialog.show(this, null, "请稍候", true, true);
			HttpUtils utils=new HttpUtils();
			RequestParams params=new RequestParams();
			params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
			utils.send(HttpMethod.GET,url,params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					Header[] headers = response.getAllHeaders();
					if (headers != null && headers.length > 0) {
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("SERVERID")) {
								String s = headers[i].getValue().substring(9);
								getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
							}
						}
					}
					try {
						JSONObject obj=new JSONObject(result);
						if(obj.optInt("code")==0){
							// Same branching as in tixian: 1 keeps this screen, 0 finishes it, and
							// other values leave the dialog up.
							int is_login = obj.optJSONObject("data").optInt("is_login");
							if(is_login==1){ //直接进去
								dialog.dismiss();
								Intent intent=new Intent(TuiJianYouJiang.this,StatisticsActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}else if(is_login==0){ //没登陆
								dialog.dismiss();
								getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
								Intent intent2=new Intent(TuiJianYouJiang.this, StatisticsActivity.class);
								startActivity(intent2);
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
	}

	/**
	 * Replaces the default back behaviour with an explicit return to MainActivity's main_mine tab,
	 * mirroring the title back button.
	 */
	@Override
	public void onBackPressed() {
		Intent intent=new Intent(this, MainActivity.class);
		intent.putExtra("type", R.id.main_mine);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
