/*
 * Uploads step counts to a remote health endpoint each time the service is started with a stored
 * session id. onStartCommand reads that id and the step count, which comes from the intent extra
 * or, when the intent is null, from the application-wide value. It then asks IsLogin whether the
 * session is still valid, logging in again by the stored login type if not. Every upload path
 * calls check, then updateStepsByOld, then updateSteps. Both uploads build the same signed form
 * and save any SERVERID returned in a response header, so later requests carry the refreshed
 * cookie.
 */
package com.mellavo.datebaoapp.steps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.mellavo.datebaoapp.MellavoApplication;
import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SortUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class UpdateService extends Service {
	/**
	 * Each start overwrites both fields, and the asynchronous login callbacks read them only when
	 * they run, so a later start can replace steps before an earlier callback uses it.
	 */
	private String sid;
	private int steps;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	} 

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The empty default stands for no session; with it the login check and both uploads are
		// skipped.
		sid = this.getSharedPreferences("mellavo", Context.MODE_PRIVATE)
				.getString("sid", "");
		
		if(intent!=null){
			steps = intent.getIntExtra("steps", 0);
		}else{
			steps = MellavoApplication.getSteps();
		}
		
		if (!TextUtils.isEmpty(sid)) {
			String serverid = this.getSharedPreferences(
					"servercookie", Context.MODE_PRIVATE)
					.getString("SERVERID", "");
			// 登录判断，避免登录过期问题
			IsLogin.getInstance().isLogin(UpdateService.this, sid, serverid,
					new LoginCallback() {

						@Override
						public void unLogin() {

							// The default of -1 matches neither branch below, so with no stored
							// login type nothing is uploaded after a failed login check.
							int times = UpdateService.this
									.getSharedPreferences("logintype",
											Context.MODE_PRIVATE).getInt(
											"times", -1);
							if (times == 0) {// 自定义登录
								IsLogin.getInstance().loginForCustom(UpdateService.this,
										new LoginForDo() {

											@Override
											public void doAfter() {
												// Login has just stored a new sid, so it is read
												// again here; this local shadows the field, which
												// still holds the old value.
												String sid = UpdateService.this
														.getSharedPreferences(
																"mellavo",
																Context.MODE_PRIVATE)
														.getString("sid", "");
												
												// The previous row's stored count is posted under its
												// date; the intent's count is posted for today.
												String oldSteps = check();
												// check returns a string, and Integer.valueOf throws
												// NumberFormatException here if the stored step is
												// not numeric.
												updateStepsByOld(sid, Integer.valueOf(oldSteps));
												updateSteps(sid, steps);
											}
										});
							} else if (times == 1) {// 微信登录
								IsLogin.getInstance().loginForWeiXin(UpdateService.this,
										new LoginForDo() {

											@Override
											public void doAfter() {
												String sid = UpdateService.this
														.getSharedPreferences(
																"mellavo",
																Context.MODE_PRIVATE)
														.getString("sid", "");
												String oldSteps = check();
												updateStepsByOld(sid, Integer.valueOf(oldSteps));
												updateSteps(sid, steps);
											}
										});
							}
						}

						@Override
						public void login() {
							// The session is valid, so the sid field read at start is used as is.
							String oldSteps = check();
							updateStepsByOld(sid, Integer.valueOf(oldSteps));
							updateSteps(sid, steps);
						}
					});
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Formats the date as yyyy-MM-dd in the device's default time zone, the form that the "today"
	 * column is queried with.
	 */
	private String getTodayDate(){
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 更新昨天的步数
	 */
	private void updateStepsByOld(String sid, int steps) {
		// Runs only when exactly one row is dated today. The row whose id is one lower counts as
		// the previous day and supplies the date and the count. With no such row, or several,
		// nothing is sent.
		String CURRENTDATE = getTodayDate();
		
		List<StepData> list = DbUtils.getQueryByWhere(StepData.class, "today", new String[]{CURRENTDATE});
		
		if(list.size()==0||list.isEmpty()){
			return;
		}else if(list.size()==1){
			
			int id = list.get(0).getId();
			// The row one id below today's row is taken as the previous day whatever its date; for
			// example, today's row 42 leads to a lookup of row 41, and that row's today value is
			// sent as step_date.
			int oldId = id-1;
			Log.e("long", id+"=="+oldId);
			
			List<StepData> lists = DbUtils.getQueryByWhere(StepData.class, "id", new Integer[]{oldId});
			
			Log.e("long", lists.toString());
			if(lists.size()==0||lists.isEmpty()){
				return;
			}else if(lists.size()==1){
				
				String oldDay = lists.get(0).getToday();
				// The count sent is the previous row's stored step, which replaces the value
				// passed in.
				steps = Integer.valueOf(lists.get(0).getStep());
				String url = "https://m.mellavo.com/api2/health/insert_step";
				String serverid = this.getSharedPreferences(
						"servercookie", Context.MODE_PRIVATE)
						.getString("SERVERID", "");
				HttpUtils utils = new HttpUtils();
				RequestParams params = new RequestParams();
				params.addHeader("COOKIE", "SERVERID=" + serverid);
				params.addBodyParameter("sid", sid);
				long time = System.currentTimeMillis();
				params.addBodyParameter("timestamp", String.valueOf(time));
				// The stored count is doubled before it is sent; a stored 1500 goes out as "3000",
				// and the same string goes into the sign map.
				params.addBodyParameter("step_num",String.valueOf(steps * 2));
				params.addBodyParameter("step_date",oldDay);
				params.addBodyParameter("source", "android");
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("timestamp", String.valueOf(time));
				map.put("step_num",String.valueOf(steps * 2));
				Log.e("long", String.valueOf(steps*2));
				map.put("step_date",oldDay);
				map.put("source", "android");

				// The signature is the MD5 of SortUtil's rendering of the five body fields; the
				// COOKIE header and sign itself are not included, so body and map must carry
				// identical values.
				String sign = MD5Util.MD5(SortUtil.sortHashMap(map));
				params.addBodyParameter("sign", sign);
				
				// The request runs asynchronously and failures are ignored, with no retry.
				utils.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								String result = responseInfo.result;
								Header[] headers = responseInfo.getAllHeaders();
								if (headers != null && headers.length > 0) {
									for (int i = 0; i < headers.length; i++) {
										if (headers[i].getValue().contains(
												"SERVERID")) {
											// substring(9) removes the first nine characters, the
											// length of "SERVERID="; for example "SERVERID=abc" is
											// saved as "abc", which holds only when the header
											// value starts with that prefix.
											String newServerid = headers[i].getValue()
													.substring(9);

											// 保存到本地
											UpdateService.this
													.getSharedPreferences(
															"servercookie",
															Context.MODE_PRIVATE)
													.edit()
													.putString(
															"SERVERID",
															newServerid)
													.commit();
										}
									}
								}
								Log.e("long", result);
								
							}
						});
			}
		}
	}
	/**
	 * Posts the given count under today's date with the same signing and cookie handling as
	 * updateStepsByOld.
	 */
	private void updateSteps(String sid, int steps) {
		String url = "https://m.mellavo.com/api2/health/insert_step";
		String serverid = this.getSharedPreferences("servercookie",
				Context.MODE_PRIVATE).getString("SERVERID", "");
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		params.addBodyParameter("sid", sid);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		// With steps 1200 the field is "2400"; the signature map below uses the same doubled
		// value.
		params.addBodyParameter("step_num", String.valueOf(steps * 2));
		// The date is built inline here rather than through getTodayDate, in the same yyyy-MM-dd
		// format.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String step_date = sdf.format(date);
		params.addBodyParameter("step_date", step_date);
		params.addBodyParameter("source", "android");
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sid", sid);
		map.put("timestamp", String.valueOf(time));
		map.put("step_num", String.valueOf(steps * 2));
		Log.e("long", String.valueOf(steps*2));
		map.put("step_date", step_date);
		map.put("source", "android");

		String sign = MD5Util.MD5(SortUtil.sortHashMap(map));
		params.addBodyParameter("sign", sign);

		utils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Header[] headers = responseInfo.getAllHeaders();
						if (headers != null && headers.length > 0) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getValue().contains("SERVERID")) {
									String newServerid = headers[i].getValue()
											.substring(9);

									// 保存到本地
									UpdateService.this
											.getSharedPreferences(
													"servercookie",
													Context.MODE_PRIVATE)
											.edit()
											.putString(
													"SERVERID",
													newServerid).commit();
								}
							}
						}
						Log.e("long", result);
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
	}
	
	/**
	 * Returns today's stored step string. It returns "0" when there is no row for today or more
	 * than one. The second query's result is only logged.
	 */
	private String check(){
		String CURRENTDATE = getTodayDate();
		
		List<StepData> list = DbUtils.getQueryByWhere(StepData.class, "today", new String[]{CURRENTDATE});
		
		String step = "0";
		
		if(list.size()==0||list.isEmpty()){
			return step;
		}else if(list.size()==1){
			
			int id = list.get(0).getId();
			
			List<StepData> lists = DbUtils.getQueryByWhere(StepData.class, "id", new Integer[]{id});
			
			Log.e("long", lists.toString());
			
			// The value comes from the first query's row; because both queries match on that row's
			// id, either would give the same row.
			step = list.get(0).getStep();
			
			return step;
		}
		
		return step;
	}
}
