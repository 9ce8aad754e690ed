/*
 * Checks and establishes a server login session over HTTP with the xUtils HttpUtils client,
 * keeping session state in SharedPreferences. Each request sends a SERVERID cookie, and each
 * success handler copies cookies from the response headers into preferences before parsing the
 * JSON body, so later requests can send them back. isLogin and isLoginForWeb report the login
 * state through LoginCallback. loginForCustom and loginForWeiXin sign their form with an MD5 over
 * '#'-joined fields, store the returned sid and profile in the 'mellavo' preferences, then call
 * LoginForDo.doAfter. Results arrive asynchronously, and a failed request calls no callback.
 */
package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证登录的接口
 *
 */
public class IsLogin {
	private static IsLogin instance;
	/**
	 * Client used by isLogin; the other request methods each create their own HttpUtils.
	 */
	private HttpUtils utils = new HttpUtils();
	private IsLogin(){}
	
	/**
	 * Returns the one instance, creating it on first use; the second null check inside the lock
	 * keeps two threads that both saw null from each building an instance.
	 */
	public static IsLogin getInstance(){
		if(instance==null){
			synchronized (IsLogin.class) {
				if(instance==null){
					instance = new IsLogin();
				}
			}
		}
		return instance ;
	}
	private LoginCallback back ;
	
	public void isLoginForWeb(final Context context,String sid ,String serverid ,String laravel_session, final LoginCallback back){
		
		// Unlike isLogin, the query adds wapsid=1 and a second cookie header carries
		// laravel_session.
		String url = "http://m.service.example/api2/account/islogin?sid="+sid+"&wapsid=1";
		RequestParams params = new RequestParams();
		/** 添加请求中的头部 COOKIE头 */
		params.addHeader("COOKIE","SERVERID="+serverid);
		// laravel_session is sent as given, so it has to carry its own name, as the
		// 'laravel_session=...' values saved by the login methods do; serverid gets its
		// 'SERVERID=' prefix here instead.
		params.addHeader("COOKIE",laravel_session);
		HttpUtils utils = new HttpUtils() ;
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			// A failed request is ignored: neither login nor unLogin is called, so the caller gets
			// no answer.
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String result = info.result;
				Log.e("long", result);
				Header[] headers = info.getAllHeaders();
				if (headers!=null  && headers.length>0) {
					for (int i = 0; i < headers.length; i++) {
						// Any header whose value mentions SERVERID is saved; substring(9) drops
						// the 9 characters of 'SERVERID=', so 'SERVERID=abc' stores 'abc'.
						if (headers[i].getValue().contains("SERVERID")) {
							SPUtils.getServeridSP(context).edit().putString("SERVERID", headers[i].getValue().substring(9)).commit();
						}
					}
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					// Only code 0 with is_login 1 or 0 reaches the callback; any other code or
					// flag ends the request with no call.
					if (code==0) {
						JSONObject json = obj.optJSONObject("data");
						int flag = json.optInt("is_login");
						if (flag==1) {
							if (back!=null) back.login();
						}else if (flag==0) {
							if (back!=null) back.unLogin();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * Same check as isLoginForWeb without wapsid or laravel_session, using the shared client and
	 * writing SERVERID straight into the 'servercookie' preferences.
	 */
	public void isLogin(final Context context, String sid, String serverid, final LoginCallback back ){
		Log.e("long", "获得的值"+sid);
		String url = "http://m.service.example/api2/account/islogin?sid="+sid;
		RequestParams params = new RequestParams() ;
		/** 添加请求中的头部 COOKIE头 */
		params.addHeader("COOKIE","SERVERID="+serverid);
		utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String result = info.result;
				Log.e("long", "long="+result);
				Header[] headers = info.getAllHeaders();
				if (headers!=null  && headers.length>0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							// This 'servercookie' entry is the one loginForCustom and
							// loginForWeiXin read back as their SERVERID cookie.
							context.getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", headers[i].getValue().substring(9)).commit();
						}
					}
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code==0) {
						JSONObject json = obj.optJSONObject("data");
						int flag = json.optInt("is_login");
						if (flag==1) {
							if (back!=null) back.login();
						}else if (flag==0) {
							if (back!=null) back.unLogin();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * 自定义登录
	 * @param context
	 * @param lfd
	 */
	public void loginForCustom(final Context context,final LoginForDo lfd){
		// Logs in with the phone number and password saved under 'mellavo', so they must be stored
		// before this is called; empty strings are sent if they are missing.
		HttpUtils utils = new HttpUtils() ;
		String url = "https://m.service.example/api2/account/auth" ;
		String serverid = context.getSharedPreferences("servercookie",
				Context.MODE_PRIVATE).getString("SERVERID", "");
		final String name = context.getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("phonenum", "");
		final String pwd = context.getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("pwd", "");
		RequestParams params = new RequestParams() ;
		/** 添加请求中的头部 COOKIE头 */
		params.addHeader("COOKIE","SERVERID="+serverid);
		params.addBodyParameter("name",name );
		params.addBodyParameter("password", pwd);
		// One timestamp value is both sent as a body field and hashed into the sign.
		long time  = System.currentTimeMillis() ;
		params.addBodyParameter("timestamp", String.valueOf(time));
		// Signed text is name#pwd#timestamp# followed by the salt, e.g. name 'u', pwd 'p', time
		// 1000 gives 'u#p#1000#' plus the salt, then hashed by MD5Util.MD5.
		String temp = name + "#" + pwd + "#" + String.valueOf(time) + "#"+ "YOUR_SIGN_SALT";
		String sign = MD5Util.MD5(temp);
		params.addBodyParameter("sign", sign);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String laravel_session = null ;
				String PHPSESSID = null ;
				String result = info.result;
				Log.e("long", "custom=="+result);
				Header[] headers = info.getAllHeaders();
				info.getHeaders("Set-Cookie");
				// A later matching header overwrites an earlier value; substring(16) and
				// substring(10) drop 'laravel_session=' and 'PHPSESSID=', which are 16 and 10
				// characters long.
				for (int i = 0; i < headers.length; i++) {
					if (headers[i].getValue().contains("laravel_session")) {
						laravel_session = headers[i].getValue().trim().substring(16);
					}
					if (headers[i].getValue().contains("PHPSESSID")) {
						PHPSESSID = headers[i].getValue().trim().substring(10);
					}
					if (headers[i].getValue().contains("SERVERID")) {
						context.getSharedPreferences("servercookie",
								Context.MODE_PRIVATE).edit().putString("SERVERID", headers[i].getValue().trim().substring(9)).commit();
					}
				}
				// Cookies are stored with their names put back on, ready to be sent as COOKIE
				// header values such as isLoginForWeb's laravel_session; this runs before the body
				// is parsed, so it happens even when code is not 0.
				SharedPreferences sp = context.getSharedPreferences("appcookie",
						Context.MODE_PRIVATE);
				sp.edit().putString("laravel_session", "laravel_session="+laravel_session).putString("PHPSESSID", "PHPSESSID="+PHPSESSID).commit();
				
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code==0) {
						JSONObject jsonObject = obj.optJSONObject("data");
						String sid = jsonObject.optString("sid");
						int uid = jsonObject.optInt("uid");
						String headimgurl = jsonObject.optString("headimgurl");
						String nickname = jsonObject.optString("nickname");
						String wapsid = jsonObject.optString("wapsid");
						SharedPreferences sp2 = context.getSharedPreferences(
								"mellavo", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp2.edit();
						// Clearing drops every key of the previous account; name and pwd were read
						// into locals before the request, so inputData writes them back along with
						// the new sid, uid and profile.
						edit.clear();
						edit.commit();
						inputData(context, sid, uid, nickname, headimgurl,name,pwd,wapsid);
						// doAfter runs only after the preferences are committed, so it can read
						// the new sid.
						if (lfd!=null) lfd.doAfter();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Writes the login results and credentials into 'mellavo' in one commit; it only adds or
	 * replaces these seven keys, so other keys stay unless the caller clears first, as
	 * loginForCustom does.
	 */
	public static void inputData(Context context ,String sid,int uid,String nickname,String headimgurl,String name,String pwd,String wapsid){
		SharedPreferences sp2 = context.getSharedPreferences(
				"mellavo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit2 = sp2.edit();
		edit2.putString("sid", sid);
		edit2.putInt("uid", uid);
		edit2.putString("nickname", nickname);
		edit2.putString("headimgurl",headimgurl);
		edit2.putString("phonenum", name);
		edit2.putString("pwd", pwd);
		edit2.putString("wapsid", wapsid);
		edit2.commit();
	}
	/**
	 * 微信登录
	 * @param context
	 */
	public void loginForWeiXin(final Context context,final LoginForDo lfd){
		// Reads the access_token, openid and unionid saved under 'weixin'; empty strings are used
		// for any that are missing.
		SharedPreferences sp = context.getSharedPreferences("weixin",
				Context.MODE_PRIVATE);
		String access_token = sp.getString("access_token", "");
		String openid = sp.getString("openid", "");
		String unionid = sp.getString("unionid", "");
		String serverid = context.getSharedPreferences("servercookie",
				Context.MODE_PRIVATE).getString("SERVERID", "");
		long timestamp = System.currentTimeMillis() ;
		
		// Field order in the signed text differs from the body: timestamp comes third and unionid
		// fourth, e.g. 't#o#1000#u#' followed by the salt.
		String sign = access_token+"#"+openid+"#"+String.valueOf(timestamp)+"#"+unionid+"#YOUR_SIGN_SALT" ;
		sign = MD5Util.MD5(sign);
		String url = "http://m.service.example/api2/account/wlogin" ;
		HttpUtils utils = new HttpUtils() ;
		RequestParams params = new RequestParams() ;
		params.addBodyParameter("access_token", access_token);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("unionid",unionid);
		params.addBodyParameter("timestamp",String.valueOf(timestamp));
		params.addBodyParameter("sign", sign);
		params.addHeader("COOKIE", "SERVERID="+serverid);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String laravel_session = null ;
				String PHPSESSID = null ;
				String SERVERID = null ;
				String result = info.result;
				Header[] headers = info.getAllHeaders();
				if (headers!=null && headers.length>0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							laravel_session = headers[i].getValue().trim().substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							PHPSESSID = headers[i].getValue().trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							SERVERID = headers[i].getValue().trim().substring(9);
						}
					}
				}
				
				// SERVERID was held in a local during the loop and is written here whether or not
				// any header carried it.
				SharedPreferences sp1 = context.getSharedPreferences("servercookie",
						Context.MODE_PRIVATE);
				sp1.edit().putString("SERVERID", SERVERID).commit();
				
				SharedPreferences sp2 = context.getSharedPreferences("appcookie",
						Context.MODE_PRIVATE);
				sp2.edit().putString("laravel_session", "laravel_session="+laravel_session).putString("PHPSESSID", "PHPSESSID="+PHPSESSID).commit();
				
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code==0) {
						JSONObject json = obj.optJSONObject("data");
						String uid = json.optString("uid");
						String nickname = json.optString("nickname");
						String headimgurl = json.optString("headimgurl");
						String sid = json.optString("sid");
						String wapsid = json.optString("wapsid");
						// Only five profile keys are overwritten and nothing is cleared, so
						// phonenum and pwd from an earlier custom login stay in 'mellavo'.
						SharedPreferences shared = context.getSharedPreferences("mellavo", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = shared.edit();
						// uid arrives as a string; a non-numeric or empty value throws
						// NumberFormatException, caught below, so nothing is committed and doAfter
						// is not called.
						edit.putInt("uid", Integer.valueOf(uid));
						edit.putString("nickname", nickname);
						edit.putString("headimgurl", headimgurl);
						edit.putString("sid", sid);
						edit.putString("wapsid", wapsid);
						edit.commit();
						if (lfd!=null) lfd.doAfter();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
